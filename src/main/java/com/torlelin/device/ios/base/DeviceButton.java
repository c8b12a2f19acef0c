package com.torlelin.device.ios.base;

/**
 * Hardware buttons, named as the XC runner's device_event knows them.
 */
public enum DeviceButton {
	UP("volume_up"), DOWN("volume_down");

	private final String name;

	DeviceButton(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
