package com.torlelin.device;

import org.apache.log4j.Logger;

import com.google.gson.Gson;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;

/**
 * What the agent knows of one device: its serial number and how its screen is captured (the minicap
 * collector, the UiAutomator screen listener or adb screenshots) at what interval; its model, OS version
 * and product type; for a device that a remote agent holds, that agent's address ({@code host:port}) and
 * whether it is reached over TLS; its name and os, whether it is an emulator and whether it is available.
 */
public class DeviceInfo {
	private static final Logger log = Logger.getLogger(DeviceInfo.class);

	private String serialNumber;
	private String name;
	private String os;
	private boolean emulator;
	private boolean available = true;
	private long imageInterval = 200;
	private boolean minicapEnabled = false;
	private boolean automatorEnabled = false;
	private boolean adbScreenshotEnabled = true;
	private String model;
	private String osVersion;
	private String productType;
	private String agentAddress;
	private boolean agentSecured;
	private final transient OrientationTracker orientationTracker = new OrientationTracker();

	public DeviceInfo(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public DeviceInfo(String serialNumber, String name, String os, String osVersion, String model, boolean emulator) {
		this.serialNumber = serialNumber;
		this.name = name;
		this.os = os;
		this.osVersion = osVersion;
		this.model = model;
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

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getAgentAddress() {
		return agentAddress;
	}

	public void setAgentAddress(String agentAddress) {
		this.agentAddress = agentAddress;
	}

	public boolean isAgentSecured() {
		return agentSecured;
	}

	public void setAgentSecured(boolean agentSecured) {
		this.agentSecured = agentSecured;
	}

	/** True for a device that a remote agent holds. */
	public boolean isRemote() {
		return agentAddress != null;
	}

	public String getName() {
		return name;
	}

	public String getOs() {
		return os;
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

	public String toJson() {
		return new Gson().toJson(this);
	}

	public OrientationTracker getOrientationTracker() {
		return orientationTracker;
	}

	@Override
	public String toString() {
		return serialNumber;
	}
}
