package com.torlelin.device.ios.usbmux;

import com.torlelin.config.Settings;

/**
 * Ports of an iOS device that usbmux reaches.
 */
public enum UsbmuxDevice {
	/** The XC runner's port: the setting {@code ios.usbmux.port}, 8100 by default. */
	DEFAULT;

	public int getPort() {
		return Integer.parseInt(Settings.getInstance().getProperty("ios.usbmux.port", "8100"));
	}
}
