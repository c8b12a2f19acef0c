package com.torlelin.device;

/**
 * What the agent knows of one device: its serial number and how its screen is captured (the minicap
 * collector, the UiAutomator screen listener or adb screenshots) at what interval.
 */
public class DeviceInfo {
	private final String serialNumber;
	private long imageInterval = 200;
	private boolean minicapEnabled = false;
	private boolean automatorEnabled = false;
	private boolean adbScreenshotEnabled = true;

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

	@Override
	public String toString() {
		return serialNumber;
	}
}
