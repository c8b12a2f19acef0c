package com.torlelin.device.instrumentation.android;

/**
 * What InstrumentationUtils.parseApk read from an APK.
 */
public class ApkInfo {
	public String packageName;
	public String activityName;
	public String applicationName;
	public String applicationVersion;
	public boolean hasInternetPermission;
	public boolean hasWritePermission;
	public boolean supportsCamera;
	public boolean supportsFingerprint;
	public boolean watchSupported;
	public boolean alreadyInstrumented;
}
