package com.torlelin.ios.simulator;

/**
 * An iOS simulator as {@code simctl} lists it: name, device type (re), state and iOS version.
 */
public class SimulatorInfo {

	public final String udid;
	public final String name;
	public final String re;
	public final String status;
	public final String version;

	public SimulatorInfo(String udid, String name, String re, String status, String version) {
		this.udid = udid;
		this.name = name;
		this.re = re;
		this.status = status;
		this.version = version;
	}

	public String getSerialNumber() {
		return udid;
	}
}
