/*
 * Android device variant that runs the UIAutomator agent as an instrumentation test through
 * AndroidJUnitRunner. For each device it decides whether the agent APK must be installed again: on
 * API 24 or higher, a serial already marked as initialized skips reinstalling unless the package
 * is missing or the bundled APK's version compares as newer than the installed one. The set of
 * initialized serials and the cached bundled version are static, so all instances share them.
 * Installing uses AndroidDeviceUtils to uninstall and then install, makes one second attempt, and
 * reports the outcome as a step.
 */
package com.torlelin.device.android;

import com.torlelin.device.ScreenSettings;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidUiAutomatorDevice extends AndroidUiAutomator {
	public static final String UIAUTOMATOR_PACKAGE = "com.torlelin.uiautomator.test";
	public static final String JUNIT_RUNNER = "android.support.test.runner.AndroidJUnitRunner";
	private static String uiAutomatorVersion = null;
	
	/**
	 * Keeps 21 when the API level lookup in the constructor fails, which makes needsRestart always
	 * return true.
	 */
	private int apiLevel = 21;
	/**
	 * Concurrent set shared by every instance: markSerialInitialized adds to it and needsRestart
	 * reads it.
	 */
	private static Set<String> installedSerials = ConcurrentHashMap.newKeySet();

	public AndroidUiAutomatorDevice(com.torlelin.device.DeviceDescriptor deviceInfo,
			PortForwarder forwarder, AdbExecutor deviceBridge,
			com.torlelin.device.InitReporter reporter,
			HashMap<String, String> config,
			AndroidDevice device,
			ScreenSettings settings) {
		super(deviceInfo, forwarder, deviceBridge, reporter, config,
				device, settings);
		try {
			apiLevel = DeviceInfo.getApiLevel(device);
		} catch (Exception e) {
			_log.warn("Failed to get device API level", e);			
		}
	}
	
	@Override
	protected String getAutomatorType(){
		return UIAUTOMATOR_PACKAGE;
	}
	
	/**
	 * The result is "shell am instrument -w -r <args> pkg/runner".
	 */
	@Override
	protected ArrayList<String> buildLaunchCommand(){
		final ArrayList<String> command = new ArrayList<String>();
		command.add("shell");
		command.add("am");
		command.add("instrument");
		command.add("-w");
		command.add("-r");
		command.addAll(buildLaunchParams());
		command.add(UIAUTOMATOR_PACKAGE + "/"
				+ JUNIT_RUNNER);
		return command;
	}
	
	/**
	 * Returns true for a serial not yet initialized, for API below 24, when the instrumentation is
	 * not installed, when VersionUtils.compare(bundled, installed) returns 1, and on any
	 * exception. Returns false when the bundled version cannot be read or the compare gives any
	 * other value.
	 */
	@Override
	protected boolean needsRestart(){
		if (installedSerials.contains(deviceInfo.getSerialNumber()) && (apiLevel >= 24)) {
			try {
				if(!AndroidDeviceUtils.isUiAutomatorInstalled(deviceBridge)) {
					return true;
				}
				
				// Writes the static cache shared by all instances, so the bundled APK is read only
				// once.
				uiAutomatorVersion = getUiAutomatorVersion();
				if (uiAutomatorVersion == null) {
					return false;
				}
				if (VersionUtils.compare(uiAutomatorVersion, AndroidDeviceUtils.getAppVersionName(UIAUTOMATOR_PACKAGE, deviceBridge)) == 1) {
					return true;
				}
				
			} catch (Exception e) {
				_log.warn("Unable to fetch UiAutomator version name", e);
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Extract the UI Automator version from APK
	 * @return version name of a UI automator APK
	 */
	private String getUiAutomatorVersion(){
		if (uiAutomatorVersion != null) {
			return uiAutomatorVersion;
		}
		uiAutomatorVersion = InstrumentationUtils.getApkVersionName(AndroidDeviceUtils.getUiAutomatorApkFile());
		return uiAutomatorVersion;
	}
	
	@Override
	protected void markSerialInitialized(){
		installedSerials.add(deviceInfo.getSerialNumber());
	}
	
	/**
	 * Uninstalls while keeping data and then installs the bundled APK without downgrade. If any
	 * part of that fails, the same two steps are run once more. A second failure marks the step
	 * failed and throws an InternalException that carries the message.
	 */
	@Override
	protected void pushAutomatorFile() {
		try {
			reporter.startStep(" 3.5.2.1 Installing UIAutomator");
			_log.debug("Installing UiAutomation on " + deviceInfo.getSerialNumber());
			long installTime = System.currentTimeMillis();
			try {
				AndroidDeviceUtils.uninstallApk(deviceBridge, UIAUTOMATOR_PACKAGE, true);
				final String error = AndroidDeviceUtils.installApk(deviceBridge, AndroidDeviceUtils.getUiAutomatorApkFile().getAbsolutePath(), false, null);
				if(error != null) throw new InternalException(null, error, InternalException.OPERATION_FAILURE);
			}catch (Exception e) {
				_log.warn("UiAutomation upgrade on " + deviceInfo.getSerialNumber()
						+ " failed: " + e.getMessage()
						+ "\n, try to re-install it..");
				AndroidDeviceUtils.uninstallApk(deviceBridge, UIAUTOMATOR_PACKAGE, true);
				final String error = AndroidDeviceUtils.installApk(deviceBridge, AndroidDeviceUtils.getUiAutomatorApkFile().getAbsolutePath(), false, null);
				if(error != null) throw new InternalException(null, error, InternalException.OPERATION_FAILURE);
			}
			_log.debug("UiAutomation install took: "
					+ (System.currentTimeMillis() - installTime));
			reporter.endStep(" 3.5.2.1 Installing UIAutomator",
					"Success");
		} catch (Exception e) {
			reporter.failStep(" 3.5.2.1 Installing UIAutomator",
					"Failure", e);
			throw new InternalException(null, "Failed to install UIAutomator file " +  e.getMessage(), InternalException.OPERATION_FAILURE);
		}
	}
	@Override
	public String getDeviceProp(UiAutomatorDeviceProp property){
		// Returns null when the agent call fails, and logs the error.
		try{
			return execute(true, false, "getDeviceProp", true, property.get());
		}catch (Exception e) {
			_log.error("Failed to get device " + property, e);
			return null;
		}
	}
}
