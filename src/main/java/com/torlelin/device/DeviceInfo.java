package com.torlelin.device;

import com.google.gson.Gson;

/**
 * What the agent knows of one device: its serial number and how its screen is captured (the minicap
 * collector, the UiAutomator screen listener or adb screenshots) at what interval; its model, OS version
 * and product type; for a device that a remote agent holds, that agent's address ({@code host:port}) and
 * whether it is reached over TLS.
 */
public class DeviceInfo {
	private final String serialNumber;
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
