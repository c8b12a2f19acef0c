package com.torlelin.device;

/**
 * Called back by a screen collector for each screen frame.
 */
public interface FrameCallback {
}
