package com.torlelin.device.android;

import com.torlelin.device.Orientation;
import com.torlelin.device.OrientationCallback;

/**
 * Hands a device's display rotation (quarter turns, 0..3) to the callback as portrait or landscape.
 */
public class OrientationNotifier {
	private volatile OrientationCallback callback;

	public void setCallback(OrientationCallback callback) {
		this.callback = callback;
	}

	public void setOrientation(int rotation) {
		OrientationCallback c = callback;
		if (c != null) {
			c.onOrientationChanged(rotation % 2 == 0 ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
		}
	}
}
