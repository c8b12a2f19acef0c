/*
 * Connects to a remote agent for one device serial number and runs up to two background reader
 * threads. The monitor thread reads MonitorData objects and uses them to update the DeviceMonitor,
 * the orientation and the current app package and activity. The optional screen thread decodes
 * ScreenData into BufferedImages and hands them to pollImage through a one-slot queue. Each stream
 * is opened either through the AndroidDevicesService stream calls or, when isStreamSupported is
 * false, through a raw socket handshake that sends a length-prefixed serial number. init must run
 * first; setScreenListening starts or stops the screen thread under a lock, and stop sets the
 * shared flag and closes both streams, which ends both read loops.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.MonitorData;
import com.torlelin.cloudagent.api.ScreenData;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.OrientationNotifier;
import com.torlelin.device.CloudAgentVersions;
import com.torlelin.device.OrientationCallback;
import com.torlelin.imagestudio.model.ApplicationSettings;
import com.torlelin.imagestudio.model.SettingKey;
import com.torlelin.logging.LogFactory;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.MonitorManager;
import com.torlelin.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RemoteAutomatorListener{
	private final String serialNumber;
	private final String host;
	private final int port;
	private final boolean secure;
	private final AndroidDevicesService androidService;
	private final DeviceMonitor monitor;
	/**
	 * Shared stop flag for both reader threads, the handshake wait and pollImage. stop() sets it,
	 * and so does a read failure in either thread. Nothing here resets it to false, so a stopped
	 * listener stays stopped.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Capacity 1 means consumers only ever see the latest frame; putImage replaces a frame that
	 * nobody takes within its timeout.
	 */
	private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<BufferedImage>(1);
	private AgentTargetedSocketFactory socketFactory;
	private InputStream monitorStream;
	private InputStream imageStream;
	private final AndroidDevicesService deviceService;
	private static Logger log = LogFactory.getLogger(RemoteAutomatorListener.class);
	/**
	 * Starts at -1, so the first real orientation in MonitorData counts as a change and is passed
	 * to orientationHandler.
	 */
	private final AtomicInteger orientation = new AtomicInteger(-1);
	/**
	 * Both app fields are overwritten by the monitor thread on every non-null MonitorData and are
	 * null until the first one arrives.
	 */
	private String currentAppPackage;
	private String currentAppActivity;
	private Thread imageThread;	 
	/**
	 * True while the screen reader thread is meant to run. It is checked both outside and inside
	 * the lock, so concurrent start and stop requests each act only once per transition.
	 */
	private final AtomicBoolean screenListening = new AtomicBoolean(false);
	private final Lock lock = new ReentrantLock();
	private OrientationNotifier orientationHandler = new OrientationNotifier();
	
	public RemoteAutomatorListener(String host, int port, boolean secure, String serialNumber, AndroidDevicesService deviceService) {
		this.serialNumber = serialNumber;
		this.deviceService = deviceService;
		this.host = host;
		log.debug("create RemoteAutomatorListener");
		this.port = port;
		this.secure = secure;
		// androidService serves the stream, port and connection calls below, and socketFactory
		// opens the fallback raw sockets to the same host and port.
		androidService = AgentManagementClientFactory.createAndroidService(host, port,0, secure);
		monitor = MonitorManager.getInstance().getMonitor(serialNumber);
		socketFactory = new AgentTargetedSocketFactory(host, port, secure);
		log.debug("create RemoteAutomatorListener complete");
	}
	
	/**
	 * The monitor listener starts first, and its failure throws before any screen setup. The
	 * screen listener can also be started later through setScreenListening(true).
	 */
	public void init(boolean withScreen, StepReporter reporter) {
		log.debug("init RemoteAutomatorListener");
		initMonitorListener(reporter);
		if (withScreen) {
			initScreenListener(reporter);
		}
		log.debug("init RemoteAutomatorListener complete");
	}
	
	private void initMonitorListener(StepReporter reporter) {
		try {
			reporter.startStep("3. Init uiautomator monitor listener");
			startMonitorStream();
			log.info("created monitor stream for " + serialNumber);
		} catch (Exception e1) {
			reporter.endStepWithError("3. Init uiautomator monitor listener", "Failure", e1);
			String s = "Failed to init remote uiautomator monitor listener connection";
			log.error(s, e1);
			// The cause is only logged and handed to the reporter; the thrown InternalException
			// carries just the message.
			throw new InternalException(null, s, InternalException.INTERNAL_ERROR);
		}
		final Thread thread = new Thread(() -> {
			ObjectInputStream stream = null;
			try {
				// The ObjectInputStream is built inside the thread because its constructor blocks
				// until it reads the stream header sent by the agent.
				stream = new ObjectInputStream(monitorStream);
			} catch (Exception e) {
				log.error("could not get monitor stream", e);
				return;
			}
			while (!stopped.get()) {
				try {
					MonitorData data = (MonitorData) stream.readObject();
					// A null object counts as no update, and the thread reads again after 50 ms.
					if (data == null) {
						ThreadUtils.sleep(50);
						continue;
					}
					
					monitor.update(data.getData());
					if(data.getOrientation() != orientation.get()) {
						log.debug("Remote device "+serialNumber+" orientation changed from "+orientation.get() + " to " + data.getOrientation());
						orientation.set(data.getOrientation());
						orientationHandler.setOrientation(orientation.get());
					}
					currentAppActivity = data.getCurrentAppActivity();
					currentAppPackage = data.getCurrentAppPackage();
				} catch (Exception e) {
					if(!stopped.get()) {
						log.error("get uiautomator monitor image exception ", e);
						stopped.set(true);
					}
				}
			}
			log.debug("uiautomator monitor remote listener "+serialNumber+" stopped");
		});
		thread.setName("uiautomator monitor remote listener " +serialNumber);
		thread.start();
		// Success is reported once the thread starts, before any MonitorData has arrived.
		reporter.endStep("3. Init uiautomator monitor listener", "Success");
	}
		
	@SneakyThrows
	private void startImageStream()
	{
		// Agents with version 11.2 or later on a non-http remote API supply the stream directly.
		// Otherwise the service port is queried and the handshake below is done by hand.
		if(isStreamSupported()) {
			imageStream = androidService.createScreenStream(serialNumber);
		} else {
			int uiimagesPort = androidService.getUiautomatorImagesServicePort();
			Socket socket;
			try {
				socket = socketFactory.createSocket(host, uiimagesPort);
			} catch (IOException e1) {
				String s = "Could not create uiautomator agent socket";
				log.error(s, e1);
				throw new InternalException(e1, s, InternalException.INTERNAL_ERROR);
			}
			BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
			imageStream = socket.getInputStream();
			// announce the device serial number, length-prefixed
			byte[] bytes = serialNumber.getBytes();
			// The length is the byte count in the platform charset, written as 4 big-endian bytes.
			// For example, a 10-character ASCII serial is sent as 00 00 00 0A followed by its 10
			// bytes.
			os.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
			os.write(bytes);
			os.flush();
			byte[] flagBuffer = new byte[1];
			ThreadUtils.sleep(300);
			BufferedInputStream bis = new BufferedInputStream(imageStream);
			// After a 300 ms pause, this loops until one reply byte is read or the listener is
			// stopped.
			while(bis.read(flagBuffer, 0, 1) < 1 && !stopped.get()) {
			}
			// The reply byte only chooses whether to log a debug message; the agent is told to
			// start the connection either way.
			if(flagBuffer[0] == 'v') {
				log.debug(serialNumber + " uiautomator image agent socket already created");
			}
			androidService.startUIAutomatorScreenConnection(serialNumber);
		}
		log.info("created images stream for " + serialNumber);
	}
		
	@SneakyThrows
	private void startMonitorStream()
	{
		// Same handshake as startImageStream, but against the monitor service port and ending with
		// startUIAutomatorMonitorConnection.
		if(isStreamSupported()) {
			monitorStream = androidService.createMonitorsStream(serialNumber);
		} else {
			int uiMonitorPort = androidService.getUiautomatorMonitorServicePort();
			Socket socket;
			try {
				socket = socketFactory.createSocket(host, uiMonitorPort);
			} catch (IOException e1) {
				String s = "Could not create uiautomator agent socket";
				log.error(s, e1);
				throw new InternalException(e1, s, InternalException.INTERNAL_ERROR);
			}
			BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
			monitorStream = socket.getInputStream();	
			// announce the device serial number, length-prefixed
			byte[] bytes = serialNumber.getBytes();
			os.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
			os.write(bytes);
			os.flush();
			byte[] flagBuffer = new byte[1];
			ThreadUtils.sleep(300);
			BufferedInputStream bis = new BufferedInputStream(monitorStream);
			while(bis.read(flagBuffer, 0, 1) < 1 && !stopped.get()) {
			}
			if(flagBuffer[0] == 'v') {
				log.debug(serialNumber + " uiautomator monitor agent socket already created");
			}
			androidService.startUIAutomatorMonitorConnection(serialNumber);
		}
	}
	
	private boolean isStreamSupported() {
		// The setting and the agent version are read again on every call, so both stream openers
		// follow the current configuration.
		boolean isCloudHttp = ApplicationSettings.getInstance().getProperty(SettingKey.CLOUD_REMOTE_API_TYPE).equals("http");
		boolean isSupportedVersion = CloudAgentVersions.getInstance().isAtLeast(host+":"+port, "11.2");
		return !isCloudHttp && isSupportedVersion;
	}
	
	private void initScreenListener(StepReporter reporter)
	{
		if(screenListening.get()) {
			return;
		}
		try {
			lock.lock();
			// Recheck under the lock so two callers that both passed the unlocked check do not
			// each start a thread.
			if(screenListening.get()) {
				return;
			}
			if(reporter != null) {
				reporter.startStep("4. Init uiautomator screen listener");
			}
			// The flag is set before the thread exists so that its loop condition holds from the
			// start; the catch clears it again if setup fails.
			screenListening.set(true);
			startImageStream();
			imageThread = new Thread(() -> {
				ObjectInputStream stream = null;
				try {
					stream = new ObjectInputStream(imageStream);
				} catch (Exception e) {
					log.error("could not get images stream", e);
					return;
				}
				while(!stopped.get() && screenListening.get()) {
					try {
						ScreenData data = (ScreenData) stream.readObject();
						if(data == null) {
							ThreadUtils.sleep(50);
							continue;
						}
						BufferedImage image = ImageIO.read(new ByteArrayInputStream(data.getImage()));
						// Waits up to 1000 ms for the consumer to take the previous frame before
						// that frame is discarded.
						putImage(image, 1000);						
					} catch (Exception e) {
						// An error caused by stopScreenListener closing the stream is ignored
						// because screenListening is already false. Any other error sets stopped,
						// which also ends the monitor thread.
						if(!stopped.get() && screenListening.get()) {
							log.error("get uiautomator screen reader image exception ", e);
							stopped.set(true);
						}
					}
				}
				log.debug("uiautomator screen reader remote listener "+serialNumber+" stopped");
			});
			imageThread.setName("uiautomator screen reader remote listener "+serialNumber);
			imageThread.start();
			if(reporter != null) {
				reporter.endStep("4. Init uiautomator screen listener", "Success");
			}
		} catch (Exception e) {
			screenListening.set(false);
			if(reporter != null) {
				reporter.endStepWithError("4. Init uiautomator screen listener", "Failure", e);
			}
			String s = "Failed to init remote uiautomator listener connection";
			log.error(s, e);
			throw new InternalException(null, s, InternalException.INTERNAL_ERROR);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Closing imageStream unblocks readObject, and interrupt wakes the thread from a sleep or a
	 * queue wait. stopped stays false, so the screen thread can be started again later.
	 */
	private void stopScreenListener() {
		if(!screenListening.get()) {
			return;
		}
		try {
			lock.lock();
			if(!screenListening.get()) {
				return;
			}
			screenListening.set(false);
			IOUtils.closeQuietly(imageStream);
			imageThread.interrupt();
		} finally {
			lock.unlock();
		}
	}
		
	/**
	 * Offers in 50 ms slices until the offer succeeds, stopped is set, or timeout ms pass; a
	 * timeout of 0 or less retries without limit. Example: with a timeout of 1000 and no consumer,
	 * about 20 offers fail, then the queue is cleared and the new image is offered once more.
	 */
	private void putImage(BufferedImage image, long timeout) {
		try {
			long endTimeMillis = System.currentTimeMillis() + timeout;
			do {
				if (stopped.get() || imageQueue.offer(image, 50, TimeUnit.MILLISECONDS)) {
					return;
				}
			} while (timeout <= 0 || System.currentTimeMillis() < endTimeMillis);
			// timed out: drop the stale image and try once more
			imageQueue.clear();
			imageQueue.offer(image, 50, TimeUnit.MILLISECONDS);
		} catch(InterruptedException e) {
			log.error("interruptablePut() is interrupted", e);
		}
	}
	
	/**
	 * Polls in 50 ms slices. It returns the first image that arrives, or null once timeout ms
	 * pass, or null as soon as stopped is set. Interrupts are swallowed and polling continues.
	 * Example: pollImage(10000) with no frames returns null after just over 10 s.
	 */
	public BufferedImage pollImage(long timeout) {
		BufferedImage image = null;
		long endTimeMillis = System.currentTimeMillis() + timeout;
		while (!stopped.get()) {
			try {
				image = imageQueue.poll(50, TimeUnit.MILLISECONDS);
				if (image == null) {
					if (System.currentTimeMillis() > endTimeMillis) {
						log.debug("Have not recieve a new screenshot during " + timeout + "ms");
						return image;
					} else {
						continue;
					}
				}
				break;
			} catch (InterruptedException e) {
				continue;
			}
		}
		return image; 
	}
	
	public void stop() {
		stopped.set(true);
		IOUtils.closeQuietly(monitorStream);
		IOUtils.closeQuietly(imageStream);
	}

	/**
	 * Returns the live AtomicInteger that the monitor thread updates, not a snapshot of its value.
	 */
	public AtomicInteger getOrientation() {
		return orientation;
	}
	
	public String getCurrentAppPackage() {
		return currentAppPackage;
	}
	
	public String getCurrentAppActivity() {
		return currentAppActivity;
	}
	
	/**
	 * Passing null as the reporter starts the screen listener without recording any steps.
	 */
	public void setScreenListening(boolean listen) {
		if(listen) {
			initScreenListener(null);
		} else {
			stopScreenListener();
		}
	}
	
	public void setOrientationCallback(OrientationCallback callback) {
		if(orientationHandler != null) {
			orientationHandler.setCallback(callback);
		}
	}
}
