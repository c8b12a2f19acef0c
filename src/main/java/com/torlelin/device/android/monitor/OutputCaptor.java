package com.torlelin.device.android.monitor;

import com.torlelin.utils.OutputHandler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Accepts the monitor script's first line (its id line) into the reference.
 */
class OutputCaptor implements OutputHandler.Listener {
	private final ShellOrientationPoller poller;
	private final AtomicReference<String> first;

	OutputCaptor(ShellOrientationPoller poller, AtomicReference<String> first) {
		this.poller = poller;
		this.first = first;
	}

	@Override
	public boolean onLine(String line) {
		AndroidDevice.LOG.debugLazy(() -> "Monitor of device " + poller.device.deviceId + ": " + line);
		return first.compareAndSet(null, line);
	}
}
