package com.torlelin.utils;

import com.torlelin.utils.concurrent.Timeout;
import com.torlelin.utils.concurrent.UniversalExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a running process' output line by line and hands each line to its listener; a waiter
 * learns when the listener accepts a line, when the output ends or when the process failed.
 */
public class OutputHandler {
	/**
	 * Gets each output line; returning true accepts it and ends the current wait.
	 */
	public interface Listener {
		boolean onLine(String line);
	}

	private volatile Listener listener;
	private final StringBuilder output = new StringBuilder();
	private String accepted;
	private boolean ended;
	private Throwable failure;
	private Process process;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Starts reading the process' output on a background thread.
	 */
	public synchronized void attach(Process process) {
		this.process = process;
		UniversalExecutor.getInstance().submit("Output of process " + process.pid(), () -> {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					Listener l = listener;
					boolean accept = l != null && l.onLine(line);
					synchronized (this) {
						output.append(line).append('\n');
						if (accept) {
							accepted = line;
						}
						notifyAll();
					}
				}
			} catch (IOException e) {
				// the stream was closed: the output ended
			}
			synchronized (this) {
				ended = true;
				notifyAll();
			}
		});
	}

	public synchronized void fail(Throwable e) {
		failure = e;
		notifyAll();
	}

	/**
	 * Waits, looking again every step, until a line is accepted, the output ends, the process
	 * fails or the limit passes. An accepted line is reported once.
	 */
	public synchronized WaitResult await(Timeout step, Timeout limit) {
		long end = System.currentTimeMillis() + limit.toMillis();
		try {
			while (true) {
				if (accepted != null) {
					String line = accepted;
					accepted = null;
					return new WaitResult(WaitStatus.ACCEPTED, line);
				} else if (failure != null) {
					return new WaitResult(WaitStatus.EXCEPTION, failure);
				} else if (ended) {
					return new WaitResult(WaitStatus.END_OF_OUTPUT, output.toString());
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				wait(Math.max(1, Math.min(step.toMillis(), left)));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return new WaitResult(WaitStatus.TIMEOUT, output.toString());
	}

	/**
	 * Ends the process and the processes it started.
	 */
	public synchronized void terminate() {
		if (process != null) {
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
		}
	}
}
