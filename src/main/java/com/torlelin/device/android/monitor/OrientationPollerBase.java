package com.torlelin.device.android.monitor;

import com.torlelin.device.Orientation;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps a device's initial screen size and orientation and its current orientation, and tells
 * the device's listener when the orientation changes. A poller runs from its creation until
 * {@link #stopPolling()}.
 */
public abstract class OrientationPollerBase {
	protected final long defaultPollIntervalMillis = 500;
	private final AndroidDevice owner;
	private final AtomicBoolean active = new AtomicBoolean(true);
	private volatile Pair<String, Orientation> initial;
	private volatile Orientation orientation;

	protected OrientationPollerBase(AndroidDevice device, String initialScreenSize, Orientation init) {
		owner = device;
		orientation = init;
		if (initialScreenSize != null) {
			initial = Pair.of(initialScreenSize, init);
		}
	}

	public abstract String getScreenSize();

	protected abstract OrientationPollerBase startPolling();

	protected abstract String getClassName();

	public boolean isRunning() {
		return active.get();
	}

	public void stopPolling() {
		active.set(false);
		AndroidDevice.LOG.info(() -> getClassName() + " of device " + owner.deviceId + " stopped");
	}

	public Orientation getOrientation() {
		return orientation;
	}

	/**
	 * A new non-null orientation is kept and passed to the device's listener.
	 */
	protected void applyOrientation(Orientation o) {
		if (o != null && o != orientation) {
			orientation = o;
			AndroidDevice.LOG.info(() -> "Device " + owner.deviceId + " turned " + o);
			Consumer<Orientation> l = owner.orientationListener;
			if (l != null) {
				l.accept(o);
			}
		}
	}

	protected Pair<String, Orientation> getInitial() {
		return initial;
	}

	/**
	 * Also makes the pair's orientation the current one.
	 */
	protected void setInitial(Pair<String, Orientation> initial) {
		this.initial = initial;
		if (initial != null) {
			orientation = initial.getRight();
		}
	}

	/**
	 * "adb -s <device> shell sh -f <path>", the path joined from its parts.
	 */
	protected ProcessBuilder scriptCommand(String... path) {
		return new ProcessBuilder(AdbTool.runner.adbPath(), "-s", owner.deviceId, "shell", "sh", "-f",
				String.join("", path));
	}

	/**
	 * The pattern's group in each of its matches.
	 */
	static Set<String> matchAll(DisplaySizePatterns pattern, String text) {
		Set<String> found = new LinkedHashSet<>();
		Matcher m = pattern.getPattern().matcher(text);
		while (m.find()) {
			found.add(m.group(pattern.group));
		}
		return found;
	}

	static String singleMatch(Set<String> match) {
		return match.iterator().next();
	}
}
