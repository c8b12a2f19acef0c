package com.torlelin.device.android.monitor;

import com.torlelin.device.Orientation;
import com.torlelin.utils.OutputHandler;
import com.torlelin.utils.ProcessFormatter;

/**
 * Follows the running monitor script: applies each orientation line it prints ("P" portrait, "L"
 * landscape) to the poller, and ends the wait once the poller stopped, else the wait lasts until
 * the script ends.
 */
class ProcessExitListener implements OutputHandler.Listener {
	private final ShellOrientationPoller poller;
	private final ProcessBuilder command;

	ProcessExitListener(ShellOrientationPoller poller, ProcessBuilder command) {
		this.poller = poller;
		this.command = command;
	}

	@Override
	public boolean onLine(String line) {
		if (!poller.isRunning()) {
			AndroidDevice.LOG.debugLazy(() -> "Poller stopped: ending " + ProcessFormatter.format(command));
			return true;
		}
		if ("P".equals(line.trim())) {
			poller.applyOrientation(Orientation.PORTRAIT);
		} else if ("L".equals(line.trim())) {
			poller.applyOrientation(Orientation.LANDSCAPE);
		}
		return false;
	}
}
