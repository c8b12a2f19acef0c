package com.torlelin.device.ios;

import org.apache.log4j.Logger;

import com.torlelin.utils.ThreadUtils;

/**
 * Checks every 5 s that the agent still has the device's XC connection and has it brought up again when
 * not; ends when the device is no longer alive.
 */
class XcConnectionMonitor extends Thread {

	private static final Logger log = Logger.getLogger(XcConnectionMonitor.class);

	private final RemoteIosXcAutomation device;

	XcConnectionMonitor(RemoteIosXcAutomation device, String name) {
		super(name);
		this.device = device;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (device.isAlive()) {
			ThreadUtils.sleep(5000);
			try {
				if (device.isAlive() && !device.ping()) {
					device.restartConnection();
				}
			} catch (RuntimeException e) {
				log.warn("Could not check the XC connection of " + device.deviceId, e);
			}
		}
	}
}
