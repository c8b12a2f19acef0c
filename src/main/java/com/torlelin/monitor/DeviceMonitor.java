package com.torlelin.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last monitor values (battery, memory, ...) read from a device.
 */
public class DeviceMonitor {
	private final Map<String, String> values = new ConcurrentHashMap<>();

	public void update(Map<String, String> data) {
		values.putAll(data);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
