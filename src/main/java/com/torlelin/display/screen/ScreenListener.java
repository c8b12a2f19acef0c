package com.torlelin.display.screen;

/**
 * Told about changes of a device's screen.
 */
public interface ScreenListener {
}
