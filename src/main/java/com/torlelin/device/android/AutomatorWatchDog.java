/*
 * Daemon thread that checks the automator every 5 seconds and calls init when isRunning is false;
 * a failed init is logged and tried again on the next round, and finish ends the loop.
 */
package com.torlelin.device.android;

import com.torlelin.utils.ThreadUtils;

import org.apache.log4j.Logger;

/**
 * Checks the automator every few seconds and starts it again when it is no longer running.
 */
public class AutomatorWatchDog extends Thread {
	private static Logger _log = Logger.getLogger(AutomatorWatchDog.class);
	private static final long INTERVAL = 5000;
	private final AndroidUiAutomator automator;
	private volatile boolean finished = false;

	public AutomatorWatchDog(AndroidUiAutomator automator) {
		this.automator = automator;
		setDaemon(true);
		setName("AutomatorWatchDog");
	}

	public void finish() {
		finished = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!finished) {
			ThreadUtils.sleep(INTERVAL);
			// Checked again after the sleep, so no restart starts once finish has been called
			// during the wait.
			if (finished) {
				return;
			}
			if (!automator.isRunning()) {
				try {
					_log.info("Automator is not running, restarting it");
					automator.init();
				} catch (Exception e) {
					_log.warn("Failed to restart the automator", e);
				}
			}
		}
	}
}
