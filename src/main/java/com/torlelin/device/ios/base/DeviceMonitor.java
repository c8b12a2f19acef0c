package com.torlelin.device.ios.base;

import org.apache.log4j.Logger;

import com.torlelin.utils.ThreadUtils;

/**
 * Keeps an idle XC connection in use: a "pid" command after 10 s without commands. Ends when the device
 * closes or a newer monitor replaces it.
 */
class DeviceMonitor extends Thread {

	private static final Logger log = Logger.getLogger(DeviceMonitor.class);
	private static final long IDLE_MILLIS = 10000;

	private final XCAutomationDevice device;

	DeviceMonitor(XCAutomationDevice device, String name) {
		super(name);
		this.device = device;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!device.closed && device.monitorThread.get() == this) {
			ThreadUtils.sleep(1000);
			if (device.isAlive() && System.currentTimeMillis() - device.lastCommandTime > IDLE_MILLIS) {
				try {
					device.sendCommand("{\"command\":\"pid\"}", 1000);
				} catch (RuntimeException e) {
					log.warn("Keep-alive of " + device.deviceId + " failed", e);
				}
			}
		}
	}
}
