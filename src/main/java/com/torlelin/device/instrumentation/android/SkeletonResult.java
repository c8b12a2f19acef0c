package com.torlelin.device.instrumentation.android;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The folders and files SkeletonTask made on its way to the secure APK; the caller deletes them.
 */
@Getter
@AllArgsConstructor
public class SkeletonResult {
	private final File workFolder;
	private final File decodedFolder;
	private final File skeletonFolder;
	private final File skeletonApk;
}
