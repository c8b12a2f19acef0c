package com.torlelin.config;

/**
 * Switches of the running agent.
 */
public class RuntimeFlags {

	/** Fewer and shorter waits for the device's screen. */
	public static volatile boolean fastMode = false;
}
