package com.torlelin.device.android;

import com.android.ddmlib.IDevice;

/**
 * A device as a ddmlib connection reaches it: a shell backend that needs no adb process per command.
 */
public class AndroidDeviceRef {
	private final IDevice device;

	public AndroidDeviceRef(IDevice device) {
		this.device = device;
	}

	public IDevice getDevice() {
		return device;
	}
}
