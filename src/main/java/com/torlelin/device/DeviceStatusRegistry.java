package com.torlelin.device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The status of each device (by serial number) as the agent last saw it.
 */
public class DeviceStatusRegistry {
	private static final DeviceStatusRegistry instance = new DeviceStatusRegistry();

	private final Map<String, DeviceStatus> statuses = new ConcurrentHashMap<>();

	public static DeviceStatusRegistry getInstance() {
		return instance;
	}

	public DeviceStatus getDeviceStatus(DeviceInfo deviceInfo) {
		return statuses.computeIfAbsent(deviceInfo.getSerialNumber(), serial -> new DeviceStatus());
	}

	public static class DeviceStatus {
		private volatile String screenSize;

		/** "widthxheight" of the device's screen images. */
		public String getScreenSize() {
			return screenSize;
		}

		public void setScreenSize(String screenSize) {
			this.screenSize = screenSize;
		}
	}
}
