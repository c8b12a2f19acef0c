package com.torlelin.device.android.emulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Reads a long-running process's output until it ends, so the process never blocks on a full
 * pipe; each line goes to the debug log.
 */
public class ProcessOutputDrainer implements Runnable {

	private static Logger _log = Logger.getLogger(ProcessOutputDrainer.class);

	private final Process process;

	public ProcessOutputDrainer(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				_log.debug(line);
			}
		} catch (IOException e) {
			_log.debug("Process output ended: " + e.getMessage());
		}
	}
}
