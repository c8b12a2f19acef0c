/*
 * Runs adb for one device. The three execute overloads end in one call that passes adbPath,
 * serial, timeout and parameters to AndroidDeviceUtils.execAdb and hands the result to an output
 * receiver, with 10 seconds and the default receiver when none is given. startShellRunner instead
 * starts "adb -s serial ..." itself and returns at once, while a shared pool thread drains the
 * output and keeps the last lines as the future result.
 */
package com.torlelin.device.android;

import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.ProcessOutputReceiver;
import com.torlelin.utils.ProcessOutputReceivers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * The adb binary at adbPath, aimed at one device: every command runs as "adb -s serial ...".
 */
public class AdbDevice implements AdbExecutor {

	private static Logger _log = Logger.getLogger(AdbDevice.class);
	private static final long DEFAULT_TIMEOUT = 10000L;
	/**
	 * Shared by all instances: each started runner takes a reading thread, which the cached pool
	 * reuses once that stream ends.
	 */
	private static final ExecutorService readers = Executors.newCachedThreadPool(new NamedThreadFactory("AdbShellRunner-"));

	private final String serial;
	private final String adbPath;

	public AdbDevice(String serial, String adbPath) {
		this.serial = serial;
		this.adbPath = adbPath;
	}

	@Override
	public String execute(long timeout, ProcessOutputReceiver processOutputReceiver, String... params) {
		return processOutputReceiver.receive(AndroidDeviceUtils.execAdb(adbPath, serial, timeout, params));
	}

	@Override
	public String execute(String... params) {
		return execute(DEFAULT_TIMEOUT, params);
	}

	@Override
	public String execute(long timeout, String... params) {
		return execute(timeout, ProcessOutputReceivers.createDefault(), params);
	}

	@Override
	public LauncherProcess startShellRunner(int numberToKeep, String... parameters) {
		List<String> command = new ArrayList<String>(Arrays.asList(adbPath, "-s", serial));
		command.addAll(Arrays.asList(parameters));
		final Process process;
		try {
			// Merging errors into the output lets the one reader drain both streams; the process
			// runs in adb's own folder.
			process = new ProcessBuilder(command).directory(new File(adbPath).getParentFile())
					.redirectErrorStream(true).start();
		} catch (IOException e) {
			_log.error("Could not start " + command, e);
			return null;
		}
		Future<String> result = readers.submit(() -> {
			LinkedList<String> lines = new LinkedList<String>();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
					// With numberToKeep 3 and lines a to e, each line past the third drops the
					// oldest, leaving c, d, e; 0 or less keeps every line.
					if (numberToKeep > 0 && lines.size() > numberToKeep) {
						lines.removeFirst();
					}
				}
			}
			return String.join("\n", lines);
		});
		return new LauncherProcess(process, result);
	}
}
