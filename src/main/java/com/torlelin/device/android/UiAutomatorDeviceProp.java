package com.torlelin.device.android;

/**
 * A device property the UiAutomator process reports, by the name it is asked for.
 */
public enum UiAutomatorDeviceProp {
	MODEL("model"), MANUFACTURER("manufacturer"), SCREEN_SIZE("screenSize");

	private final String name;

	UiAutomatorDeviceProp(String name) {
		this.name = name;
	}

	public String get() {
		return name;
	}
}
