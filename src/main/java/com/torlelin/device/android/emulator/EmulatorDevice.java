package com.torlelin.device.android.emulator;

/**
 * An emulator started from an AVD on a console port (adb's port is the next one); adb knows it as
 * "emulator-<port>".
 */
public class EmulatorDevice {

	private final String avdName;
	private final Integer port;
	private int configuredRamSizeInMB;

	public EmulatorDevice(String avdName, Integer port) {
		this.avdName = avdName;
		this.port = port;
	}

	public String getAdbName() {
		return "emulator-" + port;
	}

	public Integer getPort() {
		return port;
	}

	public void setConfiguredRamSizeInMB(int configuredRamSizeInMB) {
		this.configuredRamSizeInMB = configuredRamSizeInMB;
	}

	@Override
	public String toString() {
		return getAdbName() + " (" + avdName + ", " + configuredRamSizeInMB + " MB)";
	}
}
