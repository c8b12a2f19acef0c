package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.image.BufferedImage;

/**
 * A source of a device's screen frames read from minicap.
 */
public interface MinicapCollector {

	/** The next frame, or null when none is new. */
	BufferedImage nextImage();

	/** False once the collector has stopped. */
	boolean isAlive();
}
