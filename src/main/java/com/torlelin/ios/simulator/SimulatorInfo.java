package com.torlelin.ios.simulator;

/**
 * An iOS simulator as {@code simctl} lists it: name, device type, state and iOS version.
 */
public class SimulatorInfo {

	public final String udid;
	public final String name;
	public final String deviceType;
	public final String status;
	public final String version;

	public SimulatorInfo(String udid, String name, String deviceType, String status, String version) {
		this.udid = udid;
		this.name = name;
		this.deviceType = deviceType;
		this.status = status;
		this.version = version;
	}

	public String getSerialNumber() {
		return udid;
	}
}
