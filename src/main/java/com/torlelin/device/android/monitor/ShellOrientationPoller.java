/*
 * Tracks orientation either through a long-running monitor script on the device or, when the
 * display-size script answers directly, through OrientationPollTask scheduled every 250 ms.
 * Orientation comes from size: a current display size found among the initial sizes is portrait,
 * any other is landscape. The constructor builds a ScreenSizeOrientationPoller used as a
 * screen-size fallback, then starts monitoring. running marks an active monitor or task and
 * isRunning needs both it and the base state; pollLoop and OrientationPollTask call runPoller
 * again with a higher attempt number while the base poller runs.
 */
package com.torlelin.device.android.monitor;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceRef;
import com.torlelin.utils.CommonUtils;
import com.torlelin.utils.OutputChannel;
import com.torlelin.utils.OutputHandler;
import com.torlelin.utils.ProcessFormatter;
import com.torlelin.utils.WaitResult;
import com.torlelin.utils.WaitStatus;
import com.torlelin.utils.concurrent.Timeout;
import com.torlelin.utils.concurrent.UniversalExecutor;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

class ShellOrientationPoller extends OrientationPollerBase {
	private static final byte PORTRAIT_CODE = 'P', LANDSCAPE_CODE = 'L';

	private static final String MONITOR_SCRIPT = "monitor_orientation.sh", POLL_INTERVAL_SECONDS = "0.250";
	/**
	 * "0.250" seconds becomes 250 ms here, and the same string is passed to the monitor script as
	 * its interval.
	 */
	private final long pollIntervalMillis = Math.round(Double.parseDouble(POLL_INTERVAL_SECONDS) * 1000);
	private final ScreenSizeOrientationPoller oldPoller;
	final AndroidDevice device;
	private final Timeout shortTimeout = Timeout.of(50l);
	private final String scriptDir;
	final AtomicBoolean running = new AtomicBoolean(false);
	private final String displaySizeScript;
	/**
	 * Not final: runPoller re-resolves it through device.backends on each start.
	 */
	private AndroidDeviceRef backend;

	ShellOrientationPoller(AndroidDevice device, ProcessBuilder command, String scriptDir, String initialScreenSize,
			Orientation initialOrientation, int countPoller, AndroidDeviceRef backend) {
		super(device, initialScreenSize, initialOrientation);
		this.device = device;
		this.backend = backend;
		this.scriptDir = scriptDir;
		displaySizeScript = scriptDir + "/displaysize.sh";
		// This read runs before oldPoller exists, so its fallback in readDisplaySize yields null;
		// a null pair leaves the given initial values unchanged.
		if (initialScreenSize == null) {
			Pair<String, Orientation> displaySize = fetchDisplaySize();
			setInitial(displaySize);
			if (displaySize != null) {
				initialScreenSize = displaySize.getLeft();
				initialOrientation = displaySize.getRight();
			}
		}
		oldPoller = new ScreenSizeOrientationPoller(device, command, scriptDir, initialScreenSize, initialOrientation,
				backend);
		// countPoller becomes the poller id in the thread name; if no path starts, polling is
		// stopped.
		if (!startMonitor(Integer.toString(countPoller))) {
			stopPolling();
		}
	}

	public ScreenSizeOrientationPoller getOldPoller() {
		return oldPoller;
	}

	@Override
	public boolean isRunning() {
		return running.get() && super.isRunning();
	}

	// Running state of the base poller, regardless of the monitor flag
	boolean isBaseRunning() {
		return super.isRunning();
	}

	@Override
	public String getScreenSize() {
		Pair<String, Orientation> displaySize = fetchDisplaySize();
		return displaySize == null ? null : displaySize.getLeft();
	}

	private Pair<String, Orientation> fetchDisplaySize() {
		return CommonUtils.orElseGet(getInitial(), this::readDisplaySize);
	}

	private Pair<String, Orientation> parseDisplaySize(String displaySizeScriptResult) {
		if (StringUtils.isNotEmpty(displaySizeScriptResult)) {
			Set<String> current = matchAll(DisplaySizePatterns.CUR_DISPLAY_SIZE, displaySizeScriptResult),
					initial = matchAll(DisplaySizePatterns.INIT_DISPLAY_SIZE, displaySizeScriptResult);
			// Both patterns must match and the current size must be unique, else null. With
			// initial sizes {1080x1920}, current 1080x1920 is PORTRAIT and 1920x1080 is LANDSCAPE.
			if (current.isEmpty() || initial.isEmpty()) {
				AndroidDevice.LOG.info(displaySizeScriptResult, " does not contain either ",
						DisplaySizePatterns.CUR_DISPLAY_SIZE.getPattern().pattern(),
						" or " + DisplaySizePatterns.INIT_DISPLAY_SIZE.getPattern().pattern());
			} else if (current.size() == 1) {
				String screenSize = singleMatch(current);
				return Pair.of(screenSize, initial.contains(screenSize) ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
			} else {
				AndroidDevice.LOG.debugLazy(() -> "There are " + current.size() + " current display sizes for device "
						+ device.deviceId + ": " + Joiner.on(", ").join(current));
			}
		}
		return null;
	}

	private Pair<String, Orientation> readDisplaySize() {
		ProcessBuilder command = null;
		try {
			String result = AdbTool.runShell(backend, new String[] { "sh", "-f", displaySizeScript });
			if (result == null) {
				// adb runs the script only when the backend shell returns null.
				command = scriptCommand(displaySizeScript);
				result = AdbTool.runner.run(command, OutputChannel.STDOUT, device.commandTimeout).toString();
			}
			Pair<String, Orientation> displaySize = parseDisplaySize(result);
			if (displaySize != null) {
				return displaySize;
			}
		} catch (IOException exc) {
			AndroidDevice.LOG.error(exc, ProcessFormatter.format(command), " caused an io-exception");
		}
		// Falls back to the old poller's size with the orientation already held; before oldPoller
		// is built this gives null.
		return oldPoller == null ? null : Pair.of(oldPoller.getScreenSize(), getOrientation());
	}

	Pair<String, Orientation> runDisplaySizeScript(boolean logerr) {
		// LOG_LEVEL=DEBUG is prefixed as an environment assignment for the script run.
		String[] params = logerr ? new String[] { "LOG_LEVEL=DEBUG", "sh", "-f", displaySizeScript }
				: new String[] { "sh", "-f", displaySizeScript };
		return parseDisplaySize(AdbTool.runShell(backend, params));
	}

	@Override
	protected OrientationPollerBase startPolling() {
		// Restarts through startPolling use ? as the poller id.
		return startMonitor("?") ? this : null;
	}

	private boolean startMonitor(String poller) {
		ProcessBuilder monitoring = scriptCommand(scriptDir, "/" + MONITOR_SCRIPT);
		monitoring.command().add(POLL_INTERVAL_SECONDS);
		Pair<String, Orientation> initial = getInitial();
		if (initial != null) {
			// Arguments follow the script: the interval, then init=size when an initial pair
			// exists.
			monitoring.command().add("init=" + initial.getLeft());
		}
		return runPoller(monitoring, true, poller, 0);
	}

	/**
	 * num counts restarts and is appended to the thread name, so "#3" becomes "#3.2" on the second
	 * restart. If the display-size script answers, a fixed-delay task is scheduled and the monitor
	 * script is not started. Otherwise the monitor's first output must carry an id, else the monitor
	 * is ended. Returns false when neither path starts.
	 */
	boolean runPoller(ProcessBuilder command, boolean checkFirst, String poller, int num) {
		StringBuilder bld = new StringBuilder("Orientaion poller of ");
		bld.append(device.deviceId).append('#').append(poller);
		if (num > 0) {
			bld.append('.').append(num);
		}
		// The backend is resolved again on every start or restart.
		backend = device.backends.resolve(device.deviceId, backend);
		// A direct answer from the display-size script selects the scheduled-task path; only
		// without one is the monitor script run.
		if (runDisplaySizeScript(false) == null) {
			AtomicReference<String> poll = new AtomicReference<>(null);
			OutputHandler handler = new OutputHandler();
			handler.setListener(new OutputCaptor(this, poll));
			AdbTool.runner.run(command, OutputChannel.BOTH, handler);
			// Waits, bounded by Timeout.of(10) and the device command timeout, for OutputCaptor to
			// fill poll; ACCEPTED plus a value is required below.
			WaitResult waitRes = handler.await(Timeout.of(10), device.commandTimeout);
			String res = poll.get();
			if (waitRes.getStatus() == WaitStatus.ACCEPTED && res != null) {
				Matcher m = DisplaySizePatterns.MONITOR_ORIENTATION_BEGINNING.getPattern().matcher(res);
				if (m.find()) {
					String id = m.group(1);
					if (id != null) {
						running.set(true);
						// On the first start and on a restart from the loop, the loop moves to an
						// executor thread and the caller returns. Restarts from a poll task already
						// run on an executor thread and continue in it.
						if (checkFirst) {
							UniversalExecutor.getInstance().submit(bld.toString(),
									() -> pollLoop(command, handler, id, poller, num));
						} else {
							Thread.currentThread().setName(bld.toString());
							pollLoop(command, handler, id, poller, num);
						}
						return true;
					}
				}
			}
			// No id in the first output: the monitor process is ended and false returned.
			handler.terminate();
		} else {
			running.set(true);
			UniversalExecutor.getInstance().scheduleWithFixedDelay("UiAutomator_" + bld,
					new OrientationPollTask(this, command, poller, num), pollIntervalMillis, pollIntervalMillis,
					TimeUnit.MILLISECONDS);
			return true;
		}
		return false;
	}

	private void pollLoop(ProcessBuilder command, OutputHandler handler, String pollerId, String poller, int num) {
		// Swaps in ProcessExitListener, then waits under a 365-day limit for it to end the wait.
		handler.setListener(new ProcessExitListener(this, command));
		handler.await(shortTimeout, Timeout.days(365));
		// After the wait, backends.launch is called with the monitor id and script name before
		// deciding whether to restart.
		device.backends.launch(pollerId, device.deviceId, device.commandTimeout, MONITOR_SCRIPT, backend);
		// Restarts on a new executor thread with the next attempt number unless the base poller
		// was stopped, so this loop's frames end.
		if (super.isRunning()) {
			runPoller(command, true, poller, num + 1);
		} else {
			// The base poller has stopped, so the monitor is terminated instead of restarted.
			handler.terminate();
		}
	}

	@Override
	protected String getClassName() {
		return "MinicapOrientationPollerNew";
	}
}
