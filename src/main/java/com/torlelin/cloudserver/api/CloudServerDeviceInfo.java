/*
 * An immutable, serializable record of one device as the cloud server reports it.
 * DeviceInfo.applyCloudServerInfo copies its name, OS version and model into a DeviceInfo.
 * DeviceInfoFactory.fromRemoteDevice uses its deviceId as the serial number.
 */
package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * A device as the cloud server lists it.
 */
public class CloudServerDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * DeviceInfoFactory.fromRemoteDevice treats this as the device's serial number.
	 */
	private final String deviceId;
	private final String deviceName;
	private final String deviceStatus;
	private final String deviceCategory;
	private final String os;
	private final String osVersion;
	private final String model;
	private final boolean audioSupport;
	private final boolean reservedToYou;

	/**
	 * The arguments are positional and several are adjacent Strings, so swapping os, osVersion or
	 * model still compiles.
	 */
	public CloudServerDeviceInfo(String deviceId, String deviceName, String deviceStatus, String deviceCategory,
			String os, String osVersion, String model, boolean audioSupport, boolean reservedToYou) {
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.deviceStatus = deviceStatus;
		this.deviceCategory = deviceCategory;
		this.os = os;
		this.osVersion = osVersion;
		this.model = model;
		this.audioSupport = audioSupport;
		this.reservedToYou = reservedToYou;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceStatus() {
		return deviceStatus;
	}

	public String getDeviceCategory() {
		return deviceCategory;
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

	public boolean isAudioSupport() {
		return audioSupport;
	}

	public boolean isReservedToYou() {
		return reservedToYou;
	}
}
