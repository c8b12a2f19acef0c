package com.torlelin.image;

/**
 * How far an image is turned clockwise.
 */
public enum Rotation {
	_0(0), _270(270);

	private final int degrees;

	Rotation(int degrees) {
		this.degrees = degrees;
	}

	public int getDegrees() {
		return degrees;
	}
}
