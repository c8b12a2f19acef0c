package com.torlelin.device.capture;

import java.awt.image.BufferedImage;

import com.torlelin.device.DeviceInfo;

/**
 * A screen image of a device and its number in the device's capture.
 */
public class CapturedFrame {
	private final BufferedImage image;
	private final int index;
	private final DeviceInfo deviceInfo;

	public CapturedFrame(BufferedImage image, int index, DeviceInfo deviceInfo) {
		this.image = image;
		this.index = index;
		this.deviceInfo = deviceInfo;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getIndex() {
		return index;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
}
