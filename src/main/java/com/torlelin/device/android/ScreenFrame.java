package com.torlelin.device.android;

/**
 * One screen image that a ScreenCollector has taken from the device.
 */
public interface ScreenFrame {
}
