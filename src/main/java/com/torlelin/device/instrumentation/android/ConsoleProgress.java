package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressMonitor;

import java.io.PrintStream;

/**
 * Prints each progress step on its own line; never asks to stop.
 */
public class ConsoleProgress implements ProgressMonitor {
	private final PrintStream out;

	public ConsoleProgress(PrintStream out) {
		this.out = out;
	}

	@Override
	public void setMinMaxBounds(int min, int max) {
	}

	@Override
	public boolean setProgressStat(int value, String message) {
		out.println(message);
		return false;
	}
}
