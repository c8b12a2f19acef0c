package com.torlelin.config;

import com.torlelin.device.DeviceInfo;

/**
 * Settings of one device: keys that end in its serial number.
 */
public class DeviceSettings {

	private final Settings settings;

	DeviceSettings(Settings settings) {
		this.settings = settings;
	}

	/** The setting {@code connect.to.palx.<serial>}; null when it is not set. */
	public Boolean getConnectToPalx(DeviceInfo device) {
		String value = settings.getProperty("connect.to.palx." + device.getSerialNumber());
		return value == null ? null : Boolean.valueOf(value.trim());
	}
}
