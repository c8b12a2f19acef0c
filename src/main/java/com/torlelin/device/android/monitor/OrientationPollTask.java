/*
 * Runs as a repeated task that applies the orientation read from the shell poller's display-size
 * script. When the poller is stopped or the script yields nothing, it clears the running flag and
 * throws an InternalException; in the second case it first calls runPoller with the next attempt
 * number and checkFirst false if the base poller still runs.
 */
package com.torlelin.device.android.monitor;

import com.torlelin.device.Orientation;
import com.torlelin.image.agent.InternalException;

import org.apache.commons.lang3.tuple.Pair;

class OrientationPollTask implements Runnable {
	final ProcessBuilder builder;
	final String tag;
	final int attempt;
	final ShellOrientationPoller poller;

	OrientationPollTask(ShellOrientationPoller poller, ProcessBuilder builder, String tag, int attempt) {
		this.poller = poller;
		this.builder = builder;
		this.tag = tag;
		this.attempt = attempt;
	}

	@Override
	public void run() {
		// abort throws, so the script below is not run once the poller is stopped.
		if (!poller.isRunning()) {
			poller.running.set(false);
			abort();
		}
		Pair<String, Orientation> displaySize = poller.runDisplaySizeScript(true);
		if (displaySize == null) {
			poller.running.set(false);
			if (poller.isBaseRunning()) {
				poller.runPoller(builder, false, tag, attempt + 1);
			}
			abort();
		} else {
			poller.applyOrientation(displaySize.getRight());
		}
	}

	private void abort() {
		throw new InternalException(null, "Stop " + Thread.currentThread().getName(),
				InternalException.INTERNAL_ERROR);
	}

}
