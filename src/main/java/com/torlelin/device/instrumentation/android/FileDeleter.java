package com.torlelin.device.instrumentation.android;

import java.io.File;

/**
 * A thread that deletes the given files and folders.
 */
public class FileDeleter extends Thread {
	private final File[] files;

	public FileDeleter(String name, File[] files) {
		super(name);
		this.files = files;
	}

	@Override
	public void run() {
		InstrumentationUtils.deleteFiles(files);
	}
}
