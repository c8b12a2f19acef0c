/*
 * Holds one shared registry that maps each serial number to its device monitor.
 */
package com.torlelin.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitor of each device, by serial number.
 */
public class MonitorManager {
	private static final MonitorManager instance = new MonitorManager();

	private final Map<String, DeviceMonitor> monitors = new ConcurrentHashMap<>();

	public static MonitorManager getInstance() {
		return instance;
	}

	public DeviceMonitor getMonitor(String serialNumber) {
		// Creates the monitor on first request, atomically, so concurrent callers asking for one
		// serial get the same instance.
		return monitors.computeIfAbsent(serialNumber, serial -> new DeviceMonitor());
	}
}
