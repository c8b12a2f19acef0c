package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One screen image of a device, encoded (PNG or JPEG).
 */
public class ScreenData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] image;

	public ScreenData(byte[] image) {
		this.image = image;
	}

	public byte[] getImage() {
		return image;
	}
}
