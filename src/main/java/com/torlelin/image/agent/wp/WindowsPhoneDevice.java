package com.torlelin.image.agent.wp;

import com.torlelin.device.DeviceInfo;

/**
 * A Windows Phone device connected to the agent's host.
 */
public class WindowsPhoneDevice {

	private final DeviceInfo deviceInfo;

	public WindowsPhoneDevice(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
}
