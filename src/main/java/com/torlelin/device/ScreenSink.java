package com.torlelin.device;

/**
 * Where a screen collector hands the screen images it takes.
 */
public interface ScreenSink {
}
