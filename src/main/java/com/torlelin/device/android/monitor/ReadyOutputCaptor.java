package com.torlelin.device.android.monitor;

import com.torlelin.utils.OutputHandler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Accepts the display-size output as soon as the lines so far give a screen size, which goes
 * into the reference.
 */
class ReadyOutputCaptor implements OutputHandler.Listener {
	private final ScreenSizeOrientationPoller poller;
	private final AtomicReference<String> size;
	private final StringBuilder lines = new StringBuilder();

	ReadyOutputCaptor(ScreenSizeOrientationPoller poller, AtomicReference<String> size) {
		this.poller = poller;
		this.size = size;
	}

	@Override
	public boolean onLine(String line) {
		lines.append(line).append('\n');
		String s = poller.parseScreenSize(lines.toString(), false);
		if (s != null) {
			size.set(s);
		}
		return s != null;
	}
}
