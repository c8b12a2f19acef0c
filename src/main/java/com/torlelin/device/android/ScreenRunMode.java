package com.torlelin.device.android;

/**
 * How often the device screen is collected: continuously, every 500 ms or every 3 seconds.
 */
public enum ScreenRunMode {
	RUN, RATE_500, RATE_3000
}
