package com.torlelin.device.android;

import com.torlelin.utils.CommandOptions;
import com.torlelin.utils.ProcessOutputReceiver;

import java.io.IOException;

/**
 * Runs adb commands ("shell ...", "install ...", "push ...") for one device. The run and launch
 * calls go to execute and startShellRunner.
 */
public interface AdbExecutor {

	String execute(long timeout, ProcessOutputReceiver processOutputReceiver, String... params);

	String execute(String... params);

	String execute(long timeout, String... params);

	/**
	 * Starts the command without waiting; the result holds its output once it ends, the last
	 * numberToKeep lines of it (0 keeps all).
	 */
	LauncherProcess startShellRunner(int numberToKeep, String... parameters);

	default String run(String... params) throws IOException {
		return execute(params);
	}

	default String run(long timeout, String... params) {
		return execute(timeout, params);
	}

	default String run(long timeout, CommandOptions options, String... params) throws IOException {
		return execute(timeout, options.getReceiver(), params);
	}

	default LauncherProcess launch(int numberToKeep, String... params) {
		return startShellRunner(numberToKeep, params);
	}
}
