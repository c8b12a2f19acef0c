package com.torlelin.utils;

import java.io.File;

public class OsUtils {

	public static boolean isOsx() {
		return OsDetector.isOsx();
	}

	/**
	 * The space left on the partition of the given folder, in whole megabytes.
	 */
	public static long getFreeDiskSpaceMB(File folder) {
		return folder.getUsableSpace() / (1024 * 1024);
	}
}
