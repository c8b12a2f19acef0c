package com.torlelin.device.ios.support;

import com.torlelin.device.DeviceInfo;

public class IosDeviceSupport {

	/**
	 * True for a device reached through a remote agent, whose tunnelled connection times out when
	 * images stop or come very seldom.
	 */
	public static boolean isImageRateLimited(DeviceInfo device) {
		return device.isRemote();
	}
}
