package com.torlelin.device.android.monitor;

import com.android.ddmlib.CollectingOutputReceiver;
import com.torlelin.device.android.AndroidDeviceRef;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.utils.CommandOutput;
import com.torlelin.utils.OutputChannel;
import com.torlelin.utils.OutputHandler;
import com.torlelin.utils.ProcessFormatter;
import com.torlelin.utils.WaitResult;
import com.torlelin.utils.WaitStatus;
import com.torlelin.utils.concurrent.Timeout;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.concurrent.TimeUnit;

/**
 * Runs adb commands as processes, and shell commands through a device's ddmlib backend.
 */
class AdbTool {
	private static final Timeout STEP = Timeout.of(10), SHELL_TIMEOUT = Timeout.of(10000);
	static final Runner runner = new Runner();

	/**
	 * The output of the shell command run through the backend; null without a backend or when it fails.
	 */
	static String runShell(AndroidDeviceRef backend, String[] args) {
		if (backend == null) {
			return null;
		}
		String command = String.join(" ", args);
		try {
			CollectingOutputReceiver out = new CollectingOutputReceiver();
			backend.getDevice().executeShellCommand(command, out, SHELL_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
			return out.getOutput();
		} catch (Exception e) {
			AndroidDevice.LOG.errorLazy(() -> "Shell command '" + command + "' failed on "
					+ backend.getDevice().getSerialNumber(), e);
			return null;
		}
	}

	static class Runner {

		String adbPath() {
			return AndroidDeviceUtils.getAdbPath();
		}

		/**
		 * Runs the command to its end: null when it exits with 0, else what went wrong and its output.
		 */
		String run(ProcessBuilder command, Timeout timeout) {
			try {
				OutputHandler handler = new OutputHandler();
				Process process = start(command, OutputChannel.BOTH, handler);
				WaitResult r = handler.await(STEP, timeout);
				if (r.getStatus() == WaitStatus.END_OF_OUTPUT
						&& process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS) && process.exitValue() == 0) {
					return null;
				}
				handler.terminate();
				return ProcessFormatter.format(command) + " failed: " + r.result;
			} catch (IOException e) {
				return ProcessFormatter.format(command) + " failed: " + e;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return ProcessFormatter.format(command) + " interrupted";
			}
		}

		/**
		 * The command's output when it ends, or what it printed until the timeout ended it.
		 */
		CommandOutput run(ProcessBuilder command, OutputChannel channel, Timeout timeout) throws IOException {
			OutputHandler handler = new OutputHandler();
			start(command, channel, handler);
			WaitResult r = handler.await(STEP, timeout);
			handler.terminate();
			return new CommandOutput(r.result.toString());
		}

		/**
		 * Starts the command and hands its output to the handler; a failed start is the handler's
		 * EXCEPTION.
		 */
		void run(ProcessBuilder command, OutputChannel channel, OutputHandler handler) {
			try {
				start(command, channel, handler);
			} catch (IOException e) {
				handler.fail(e);
			}
		}

		private Process start(ProcessBuilder command, OutputChannel channel, OutputHandler handler)
				throws IOException {
			command.redirectErrorStream(channel == OutputChannel.BOTH);
			if (channel == OutputChannel.STDOUT) {
				command.redirectError(Redirect.DISCARD);
			}
			AndroidDevice.LOG.debugLazy(() -> "Running " + ProcessFormatter.format(command));
			Process process = command.start();
			handler.attach(process);
			return process;
		}
	}
}
