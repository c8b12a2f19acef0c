package com.torlelin.device.android;

/**
 * Device properties read through adb's property list.
 */
public enum AndroidProp {
	VERSION_RELEASE("ro.build.version.release"), VERSION_SDK("ro.build.version.sdk");

	private final String name;

	AndroidProp(String name) {
		this.name = name;
	}

	public String get() {
		return name;
	}
}
