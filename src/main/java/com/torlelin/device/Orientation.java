package com.torlelin.device;

/**
 * A device screen orientation, as the user names it ("portrait", "landscape", "auto_rotate").
 */
public enum Orientation {
	PORTRAIT("portrait"), LANDSCAPE("landscape"), AUTO_ROTATE("auto_rotate");

	private final String key;

	Orientation(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * True when the text names this orientation, ignoring case.
	 */
	public boolean equalsKey(String text) {
		return key.equalsIgnoreCase(text) || name().equalsIgnoreCase(text);
	}
}
