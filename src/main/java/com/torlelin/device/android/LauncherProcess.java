package com.torlelin.device.android;

import java.util.concurrent.Future;

/**
 * A started adb command: the process and its output, which completes when the process ends.
 */
public class LauncherProcess {

	public final Process process;
	public final Future<String> result;

	public LauncherProcess(Process process, Future<String> result) {
		this.process = process;
		this.result = result;
	}
}
