/*
 * Tracks device orientation from the display size printed by displaysize.sh, with a rotation query
 * through the given command as fallback. Once parseScreenSize has found a current size and a
 * single display size entry, sizeKnown is set and lastSize holds the reference size; later reads
 * compare against it. Until then orientation comes from the rotation values in the command's
 * output. startPolling schedules run at a fixed delay, and run throws once the poller is stopped.
 * The constructor reads the size once and records it as the initial pair only when no initial size
 * was given.
 */
package com.torlelin.device.android.monitor;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceRef;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommandOutput;
import com.torlelin.utils.OutputChannel;
import com.torlelin.utils.OutputHandler;
import com.torlelin.utils.ProcessFormatter;
import com.torlelin.utils.WaitResult;
import com.torlelin.utils.WaitStatus;
import com.torlelin.utils.concurrent.Timeout;
import com.torlelin.utils.concurrent.UniversalExecutor;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

class ScreenSizeOrientationPoller extends OrientationPollerBase implements Runnable {
	private final ProcessBuilder builder;
	final AndroidDevice device;
	/**
	 * Reference size: set once when sizeKnown first turns true, or on every successful width and
	 * height parse.
	 */
	private final AtomicReference<String> lastSize = new AtomicReference<>(null);
	/**
	 * Set only when a current size and exactly one display size entry are found; nothing here
	 * resets it.
	 */
	private final AtomicBoolean sizeKnown = new AtomicBoolean(false);
	private final String displaySizeScript;
	private final AndroidDeviceRef backend;

	ScreenSizeOrientationPoller(AndroidDevice device, ProcessBuilder builder, String scriptDir,
			String initialScreenSize, Orientation init, AndroidDeviceRef backend) {
		super(device, initialScreenSize, init);
		this.device = device;
		this.builder = builder;
		displaySizeScript = scriptDir + "/displaysize.sh";
		this.backend = backend;
		String size = readScreenSize();
		// readScreenSize runs first because parsing may set sizeKnown, which chooses between
		// comparing sizes and asking for the rotation.
		Orientation ori = sizeKnown.get() ? resolveOrientation(size) : queryOrientation(builder);
		if (initialScreenSize == null) {
			setInitial(Pair.of(size, ori));
		}
	}

	@Override
	public void run() {
		if (!isRunning()) {
			throw new InternalException(null, "Stopped by method setStopped()", InternalException.STOP_BY_USER);
		}
		applyOrientation(sizeKnown.get() ? resolveOrientation(readScreenSize()) : queryOrientation(builder));
	}

	private Orientation resolveOrientation(String currentSize) {
		if (currentSize != null && lastSize.get() != null) {
			// Any mismatch counts as landscape: with reference 1080x1920, a current 1080x1920
			// gives PORTRAIT and 1920x1080 gives LANDSCAPE.
			return lastSize.get().contentEquals(currentSize) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
		}
		AndroidDevice.LOG.info(() -> "Could not read the current display size of device " + device.deviceId);
		return queryOrientation(builder);
	}

	private boolean runIf(boolean condition, Runnable run) {
		if (condition) {
			run.run();
		}
		return condition;
	}

	@Override
	public String getScreenSize() {
		Pair<String, Orientation> init = getInitial();
		// Order: the initial pair, then a live read when sizes are comparable, else the last size,
		// passed through swapSize while landscape.
		if (init != null) {
			return init.getLeft();
		} else if (sizeKnown.get()) {
			return readScreenSize();
		} else {
			String size = lastSize.get();
			return size == null || getOrientation() != Orientation.LANDSCAPE ? size : AndroidDevice.swapSize(size);
		}
	}

	@Override
	protected OrientationPollerBase startPolling() {
		return schedulePoller();
	}

	private OrientationPollerBase schedulePoller() {
		// The first run and each gap between runs both wait defaultPollIntervalMillis.
		UniversalExecutor.getInstance().scheduleWithFixedDelay("MinicapOrientationPoller for device#" + device.deviceId,
				this, defaultPollIntervalMillis, defaultPollIntervalMillis, TimeUnit.MILLISECONDS);
		return this;
	}

	private Orientation queryOrientation(ProcessBuilder oriCommand) {
		final CommandOutput poll;
		try {
			poll = AdbTool.runner.run(oriCommand, OutputChannel.STDOUT, device.commandTimeout);
			if (poll == null || poll.isEmpty()) {
				return null;
			}
			Matcher ori = DisplaySizePatterns.GET_ROTATION.getPattern().matcher(poll.toString());
			String rotation;
			// Matches are scanned in order; an unknown rotation is logged and the next match
			// tried, and null is returned when none maps or the command fails. 180 and 270 fold
			// into portrait and landscape.
			while (ori.find() && (rotation = ori.group(1)) != null) {
				if ("0".equals(rotation)) {
					return Orientation.PORTRAIT;
				} else if ("90".equals(rotation)) {
					return Orientation.LANDSCAPE;
				} else if ("180".equals(rotation)) {
					AndroidDevice.LOG.traceLazy(() -> "Minicap returned orientation = 180 for device=" + device.deviceId
							+ ", which is topsitorvy portrait. However, we consider it as a plain portrait.");
					return Orientation.PORTRAIT;
				} else if ("270".equals(rotation)) {
					AndroidDevice.LOG.traceLazy(() -> "Minicap returned orientation = 270 for device=" + device.deviceId
							+ ", which is right landscape. However, we consider it as a plain landscape.");
					return Orientation.LANDSCAPE;
				} else {
					AndroidDevice.LOG.error("Minicap returned an unknown orientation = ", rotation, " for device=",
							device.deviceId);
				}
			}
		} catch (Exception e) {
			AndroidDevice.LOG.errorLazy(() -> "An error occurred while executing " + ProcessFormatter.format(oriCommand),
					e);
		}
		return null;
	}

	private String readScreenSize() {
		// The backend shell is tried first; the adb script command runs only when that returns
		// nothing or text without a parsable size.
		String result = AdbTool.runShell(backend, new String[] { "sh", "-f", displaySizeScript });
		if (result != null) {
			String size = parseScreenSize(result, true);
			if (size != null) {
				return size;
			}
		}
		ProcessBuilder command = scriptCommand(displaySizeScript);
		AtomicReference<String> stdout = new AtomicReference<>(null);
		OutputHandler handle = new OutputHandler();
		handle.setListener(new ReadyOutputCaptor(this, stdout));
		AdbTool.runner.run(command, OutputChannel.STDOUT, handle);
		// On ACCEPTED the value ReadyOutputCaptor left in stdout is returned; END_OF_OUTPUT parses
		// the whole output instead; EXCEPTION carries a Throwable as its result.
		WaitResult r = handle.await(Timeout.of(1), device.commandTimeout);
		// Detaches the captor so later output no longer writes to stdout.
		handle.setListener(null);
		if (r.getStatus() == WaitStatus.ACCEPTED) {
			return stdout.get();
		} else if (r.getStatus() == WaitStatus.END_OF_OUTPUT) {
			return parseScreenSize(r.result.toString(), true);
		} else if (r.getStatus() == WaitStatus.EXCEPTION) {
			AndroidDevice.LOG.errorLazy(() -> "Failed to retrieve dumpsys of window from device " + device.deviceId,
					(Throwable) r.result);
		} else {
			AndroidDevice.LOG.warnLazy(() -> "Retrieving the screen size of device " + device.deviceId
					+ " has not yielded a result within " + device.commandTimeout);
		}
		return null;
	}

	/**
	 * readMin only decides whether the missing-size warning is logged. A current size entry wins;
	 * otherwise width and height are joined, so 1080 and 1920 give 1080x1920.
	 */
	final String parseScreenSize(String dumpSys, boolean readMin) {
		String size = null;
		Set<String> match = matchAll(DisplaySizePatterns.CUR_DISPLAY_SIZE, dumpSys);
		if (match.isEmpty()) {
			match = matchAll(DisplaySizePatterns.DISPLAY_WIDTH, dumpSys);
			Set<String> height = matchAll(DisplaySizePatterns.DISPLAY_HEIGHT, dumpSys);
			if (match.isEmpty() || height.isEmpty()) {
				if (readMin) {
					AndroidDevice.LOG.warnLazy(() -> "Could not retrieve the display size of device " + device.deviceId
							+ " from dumpsys: '" + dumpSys + '\'');
				}
			} else if (match.size() == 1 && height.size() == 1) {
				size = singleMatch(match) + 'x' + singleMatch(height);
			} else {
				AndroidDevice.LOG.warnLazy(() -> "There are numerous matches for display "
						+ DisplaySizePatterns.DISPLAY_WIDTH.getPattern().pattern() + " or/and "
						+ DisplaySizePatterns.DISPLAY_HEIGHT.getPattern().pattern() + " in: " + dumpSys);
			}
			if (size != null) {
				// Unlike the current-size branch, this overwrites the reference on every parse.
				lastSize.set(size);
			}
		} else {
			size = singleMatch(match);
			match = matchAll(DisplaySizePatterns.DISPLAY_SIZE, dumpSys);
			if (match.isEmpty()) {
				AndroidDevice.LOG.warn(
						"There is no entry of " + DisplaySizePatterns.DISPLAY_SIZE.getPattern().pattern() + " in: " + dumpSys);
			} else if (match.size() == 1) {
				// getAndSet makes only the first such parse store the reference; later ones just
				// return the size.
				if (!sizeKnown.getAndSet(true)) {
					lastSize.set(size);
				}
			} else {
				AndroidDevice.LOG.warnLazy(() -> "There are numerous matches for "
						+ DisplaySizePatterns.DISPLAY_SIZE.getPattern().pattern() + " in: " + dumpSys);
			}
		}
		return size;
	}

	@Override
	protected String getClassName() {
		return "MinicapOrientationPollerOld";
	}
}
