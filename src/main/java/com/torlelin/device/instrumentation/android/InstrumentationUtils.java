package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class InstrumentationUtils {

	private static Logger _log = Logger.getLogger(InstrumentationUtils.class);

	/** What a command printed (stdout and stderr together) and its exit code. */
	public static class CommandResult {
		public final String result;
		public final int exitCode;

		public CommandResult(String result, int exitCode) {
			this.result = result;
			this.exitCode = exitCode;
		}
	}

	/**
	 * Runs the command in the folder and waits for it; a timeout of 0 waits without limit. A command
	 * that cannot start or outlives its timeout (it is then killed) gives a null result.
	 */
	public static CommandResult executeCommand(File dir, long timeout, String... command) {
		Process process;
		try {
			process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		} catch (IOException e) {
			_log.error("Could not run " + Arrays.toString(command), e);
			return new CommandResult(null, -1);
		}
		StringBuilder output = new StringBuilder();
		Thread reader = new Thread(() -> {
			try {
				output.append(IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				_log.warn("Could not read the output of " + command[0], e);
			}
		}, "command-output");
		reader.setDaemon(true);
		reader.start();
		try {
			if (timeout > 0 && !process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				_log.warn("Timed out after " + timeout + " ms: " + Arrays.toString(command));
				return new CommandResult(null, -1);
			}
			int exitCode = process.waitFor();
			reader.join();
			return new CommandResult(output.toString(), exitCode);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			return new CommandResult(null, -1);
		}
	}

	/**
	 * The versionName that "aapt dump badging" reads from the APK's manifest; null when aapt fails
	 * or the manifest has none.
	 */
	public static String getApkVersionName(File apk) {
		String badging = executeCommand(null, 60000, "aapt", "dump", "badging", apk.getAbsolutePath()).result;
		Matcher matcher = Pattern.compile("versionName='([^']*)'").matcher(badging == null ? "" : badging);
		return matcher.find() ? matcher.group(1) : null;
	}
}
