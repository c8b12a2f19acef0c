package com.torlelin.device.android;

import java.awt.image.BufferedImage;

/**
 * One image of a device's screen; img is null when none came.
 */
public class ScreenImage {
	public final BufferedImage img;

	public ScreenImage(BufferedImage img) {
		this.img = img;
	}
}
