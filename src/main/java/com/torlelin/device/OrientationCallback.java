package com.torlelin.device;

/**
 * Told when a device turns.
 */
public interface OrientationCallback {

	void onOrientationChanged(Orientation orientation);
}
