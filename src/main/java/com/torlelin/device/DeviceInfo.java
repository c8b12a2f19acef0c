package com.torlelin.device;

import org.apache.log4j.Logger;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;

/**
 * What the agent knows of one device: its serial number and how its screen is captured (the minicap
 * collector, the UiAutomator screen listener or adb screenshots) at what interval; its name, os, os
 * version and model, and whether it is remote, an emulator and available.
 */
public class DeviceInfo {
	private static final Logger log = Logger.getLogger(DeviceInfo.class);

	private String serialNumber;
	private String name;
	private String os;
	private String osVersion;
	private String model;
	private boolean remote;
	private boolean emulator;
	private boolean available = true;
	private long imageInterval = 200;
	private boolean minicapEnabled = false;
	private boolean automatorEnabled = false;
	private boolean adbScreenshotEnabled = true;

	public DeviceInfo(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public DeviceInfo(String serialNumber, String name, String os, String osVersion, String model, boolean remote,
			boolean emulator) {
		this.serialNumber = serialNumber;
		this.name = name;
		this.os = os;
		this.osVersion = osVersion;
		this.model = model;
		this.remote = remote;
		this.emulator = emulator;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/** Milliseconds between two screen images. */
	public long getImageInterval() {
		return imageInterval;
	}

	public void setImageInterval(long imageInterval) {
		this.imageInterval = imageInterval;
	}

	public boolean isMinicapEnabled() {
		return minicapEnabled;
	}

	public void setMinicapEnabled(boolean minicapEnabled) {
		this.minicapEnabled = minicapEnabled;
	}

	public boolean isAutomatorEnabled() {
		return automatorEnabled;
	}

	public void setAutomatorEnabled(boolean automatorEnabled) {
		this.automatorEnabled = automatorEnabled;
	}

	public boolean isAdbScreenshotEnabled() {
		return adbScreenshotEnabled;
	}

	public void setAdbScreenshotEnabled(boolean adbScreenshotEnabled) {
		this.adbScreenshotEnabled = adbScreenshotEnabled;
	}

	public String getName() {
		return name;
	}

	public String getOs() {
		return os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getModel() {
		return model;
	}

	public boolean isRemote() {
		return remote;
	}

	public boolean isEmulator() {
		return emulator;
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * Takes the name, os version and model the cloud server gives; the device is available again.
	 */
	public void applyCloudServerInfo(CloudServerDeviceInfo info) {
		name = info.getDeviceName();
		osVersion = info.getOsVersion();
		model = info.getModel();
		available = true;
	}

	/**
	 * The device under the given serial is no longer available.
	 */
	public void markUnavailable(String serial) {
		log.info("Device " + serial + " is not available");
		serialNumber = serial;
		available = false;
	}

	@Override
	public String toString() {
		return serialNumber;
	}
}
