/*
 * Makes temporary files through File.createTempFile behind one shared instance; the three-argument
 * form never marks the file for deletion.
 */
package com.torlelin.utils;

import java.io.File;
import java.io.IOException;

/**
 * Makes temporary files (in the system temp folder when dir is null).
 */
public class TempFiles {
	private static final TempFiles instance = new TempFiles();

	public static TempFiles getInstance() {
		return instance;
	}

	public File createTempFile(String prefix, String suffix, File dir) throws IOException {
		return createTempFile(prefix, suffix, dir, false);
	}

	public File createTempFile(String prefix, String suffix, File dir, boolean deleteOnExit) throws IOException {
		File file = File.createTempFile(prefix, suffix, dir);
		if (deleteOnExit) {
			// deleteOnExit removes the file only when the JVM shuts down normally, not right away.
			file.deleteOnExit();
		}
		return file;
	}
}
