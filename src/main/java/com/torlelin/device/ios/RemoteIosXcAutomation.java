/*
 * Keeps an XC automation connection to an iOS device that sits behind a remote cloud agent,
 * building on XCAutomationDevice. The constructor opens a device-service client to the agent's
 * host:port, and init() then starts an XcConnectionMonitor that is handed this object. Connection
 * checks and restart use the shared xcService field, while onPrepareConnection and unlockDevice
 * each open and close their own short-lived client. setupAutomation routes the usbmux bridge
 * through a socket factory aimed at the agent host. close and closeForcibly share one path that
 * runs under the inherited state write lock, marks the device closed and not alive, and asks the
 * agent to close the XC connection.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.CloudAgentVersions;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.base.XCAutomationDevice;
import com.torlelin.image.agent.cloudserver.CloudServer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RemoteIosXcAutomation extends XCAutomationDevice {
	
	static final Logger log = Logger.getLogger(RemoteIosXcAutomation.class);

	/**
	 * Thread started by init() that watches this device's connection.
	 */
	private Thread connectionMonitor;
	
	/**
	 * Remote path returned by the last successful upload.
	 */
	private String uploadedAppPath = null;
	
	static int retryLimit = 10;
	/**
	 * Shared client for ping, restartConnection, getFrontMostApp and ensureDeviceStable; close
	 * replaces it.
	 */
	public IosDevicesService xcService = null;
    protected DeviceInfo deviceInfo;



	/**
	 * DeviceNeedsRecoveryException reaches the caller as it is. Any other failure is logged, the
	 * client is closed and the failure rethrown, so no object without a connection is constructed.
	 */
	RemoteIosXcAutomation(DeviceInfo deviceInfo) {
		super(deviceInfo);
		this.deviceInfo = deviceInfo;
		try
		{
			log.info("Starting restart PaltielX process...");

			String[] s = deviceInfo.getAgentAddress().split(":");
			String host = s[0];
			int port = Integer.parseInt(s[1]);
			// The client is assigned before init() runs.
			xcService = AgentManagementClientFactory.createIosService(host, port, 30000, deviceInfo.isAgentSecured());
			init();
		}
		catch (DeviceNeedsRecoveryException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.warn("could not create remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
			if (xcService != null) {
				AgentManagementClientFactory.closeClient(xcService);
			}
			throw e;
		}


	}

	@Override
	protected void init() {
		super.init();
		startMonitor();
	}

	@Override
	public void ensureDeviceStable() {
		// Agents older than 10.8 skip the stability check with a warning instead of failing.
		if (CloudAgentVersions.getInstance().isAgentVersionAtLeast(deviceInfo.getAgentAddress(), "10.8")){
			xcService.verifyDeviceStable(deviceInfo.getSerialNumber());
		}else{
			log.warn("Cloud agent version does not support 'verifyDeviceStable'. Skipping the check..");
		}
	}

	@Override
	protected void setupAutomation() {
		String[] s = deviceInfo.getAgentAddress().split(":");
		String host = s[0];
		int port = Integer.parseInt(s[1]);

		AgentTargetedSocketFactory socketFactory = new AgentTargetedSocketFactory(host, port, deviceInfo.isAgentSecured());
		
		// The bridge reaches the default usbmux port on the agent host, using sockets from the
		// agent-targeted factory.
		usbmuxConnector = new com.torlelin.image.agent.iphone.iosbridge.IosBridge(deviceInfo.getSerialNumber(), com.torlelin.device.ios.usbmux.UsbmuxDevice.DEFAULT, host, com.torlelin.device.ios.usbmux.UsbmuxDevice.DEFAULT.getPort(), socketFactory);
	}

	@Override
	protected String getClassName() {
		return "RemoteIosXcAutomationImpl";
	}

	@Override
	protected void onPrepareConnection() {
		// A separate client with a longer timeout, closed in finally, so the shared field is left
		// untouched.
		IosDevicesService xcService = null;
		try {
			String[] s = deviceInfo.getAgentAddress().split(":");
			String host = s[0];
			int port = Integer.parseInt(s[1]);
			xcService = AgentManagementClientFactory.createIosService(host, port, 120000, deviceInfo.isAgentSecured());
			frontMostAppBundleId = xcService.getCurrentFrontMostApp(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			// On failure frontMostAppBundleId keeps its previous value.
			_log.warn("Failure. Could not get last frontmost app from " + deviceInfo, e);
		} finally {
			if (xcService != null) {
				AgentManagementClientFactory.closeClient(xcService);
			}
		}
	}

	// Uses the front-most app stored by onPrepareConnection, not the given id
	@Override
	protected boolean launchAppByBundleId(String oldFrontMostBundleId) {
		return FrontMostAppCheck.launchApp(deviceInfo, frontMostAppBundleId);
	}

	@Override
	public String restartConnection() {
		log.info("Starting restart PaltielX process...");
		boolean xcConnectionAvailable = xcService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
		log.info("Is remote XC Connection alive: " + xcConnectionAvailable);
		if (!xcConnectionAvailable) {
			String servId = CloudServer.getInstance().getServerId();
			CloudServer.getInstance().getService(servId).makeSureIosDeviceInitialized(deviceInfo.getSerialNumber());
			log.info("Created remote XC connection to device: " + deviceInfo.getSerialNumber());	
		}
		// The device is marked alive whenever the check and any initialization return without
		// throwing.
		setAlive(true);
		return null;
	}
	
	protected String uploadApplication(File appFile) {
		String[] s = deviceInfo.getAgentAddress().split(":");
		String host = s[0];
		int port = Integer.parseInt(s[1]);
	
		// The bundle id is read from the local file before the upload; an IOException from the
		// upload becomes a RuntimeException without its cause.
		String bcid = IosInstrumentation.getBundleId(appFile);
		UploadFileLogic uploadFileLogic = new UploadFileLogic(appFile, host, port, 300000L, deviceInfo.isAgentSecured());
		log.info("Install application on remote cloud device");
		try {
			uploadedAppPath = uploadFileLogic.upload();
		} catch (IOException e) {
			throw new RuntimeException("Could not upload ipa file to remote host");
		}
		log.info("Done. Uploaded application on remote cloud device");
		
		return bcid;
	}

	@Override
	public String getFrontMostApp(){
		// Empty string when there is no client; either way the result is recorded through
		// setCurrentApp.
		String currApp = "";
		if(xcService != null)
			currApp = xcService.getCurrentFrontMostApp(deviceId);
		super.setCurrentApp(currApp);
		return currApp;
	}

	@Override
	protected void closeForcibly() {
		close(true);
	}

	@Override
	public void close() {
		close(false);
	}

	private void close( boolean forcibly)
	{
		// Holding the write lock keeps other lock users out while the alive and closed flags
		// change.
		stateLock.writeLock().lock();
		try {
			log.info("Closing XC connection to device: " + deviceId);
			setAlive(false);
			closed = true;
			try
			{
				String[] s = deviceInfo.getAgentAddress().split(":");
				String host = s[0];
				int port = Integer.parseInt(s[1]);
				log.info("Closing remote XC connection to device: " + deviceInfo.getSerialNumber());
				// A fresh client replaces the field's, which is closed. It is closed again after the
				// remote close, and connects anew when ping() or restartConnection() next use it.
				AgentManagementClientFactory.closeClient(xcService);
				xcService = AgentManagementClientFactory.createIosService(host, port, 30000, deviceInfo.isAgentSecured());
				if (forcibly) {
					// A forcible close needs agent version 10.8 or later; older agents get the
					// normal close.
					if (CloudAgentVersions.getInstance().isAgentVersionAtLeast(deviceInfo.getAgentAddress(), "10.8")) {
						xcService.closeXCConnectionForcibly(deviceInfo.getSerialNumber());
					} else {
						log.warn("Cloud agent version does not support 'closeXCConnectionForcibly'. Calling 'closeXCConnection' instead.");
						xcService.closeXCConnection(deviceInfo.getSerialNumber());
					}
				} else {
					xcService.closeXCConnection(deviceInfo.getSerialNumber());
				}
			}
			catch (Exception e)
			{
				// A failed remote close is only logged; closing the socket and releasing the lock
				// still follow.
				log.warn("Could not close remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
			}
			finally
			{
				if (xcService != null) {
					AgentManagementClientFactory.closeClient(xcService);
				}
			}
			
			// The inherited socket is closed quietly, so errors here never escape.
			if (socket != null){
				IOUtils.closeQuietly(socket);
			}
		} finally {
			stateLock.writeLock().unlock();
		}
			
	}
	
	protected void startMonitor() {
		// The thread name carries deviceId so each device's monitor can be told apart.
		connectionMonitor = new XcConnectionMonitor(this, "Monitor iOS XC connection: " + deviceId);
		connectionMonitor.start();
	}

	@Override
	public boolean unlockDevice() {
		IosDevicesService xcService = null;

		try {
			String[] s = deviceInfo.getAgentAddress().split(":");
			String host = s[0];
			int port = Integer.parseInt(s[1]);

			xcService = AgentManagementClientFactory.createIosService(host, port, 60000, deviceInfo.isAgentSecured());
			// Any failure, including a malformed agent address, returns false instead of throwing.
			return xcService.unlockDevice(deviceId);
		} catch (Exception e) {
			_log.warn("Failure. Unlock device failed " + deviceInfo, e);
			return false;
		} finally {
			if (xcService != null) {
				AgentManagementClientFactory.closeClient(xcService);
			}
		}
	}


	@Override
	public boolean ping() {
		return xcService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
	}
}
