package com.torlelin.device.launch;

/**
 * How an app is launched on a device: as it is, or with its instrumentation.
 */
public enum LaunchMode {
	NORMAL,
	INSTRUMENTED
}
