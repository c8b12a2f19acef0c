package com.torlelin.device.android;

/**
 * Device properties asked of the device when needed, since they change while it runs.
 */
public enum AndroidSystemProp {
	BOOT_MODE_COMPLETE("sys.boot_completed");

	private final String name;

	AndroidSystemProp(String name) {
		this.name = name;
	}

	public String get() {
		return name;
	}
}
