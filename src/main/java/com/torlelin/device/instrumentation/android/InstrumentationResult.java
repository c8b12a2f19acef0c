package com.torlelin.device.instrumentation.android;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * What an instrumentation produced: the package, its main activity and the output files.
 */
@Getter
@Setter
public class InstrumentationResult {
	private String packageName;
	private String mainActivity;
	private boolean watchSupported;
	private File apkFile;
	private File secureApkFile;
	private File propertiesFile;
}
