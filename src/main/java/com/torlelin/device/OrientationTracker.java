package com.torlelin.device;

import com.torlelin.image.agent.android.adb.screen.injector.ScreenCaptureThread;

/**
 * Decides whether a device's screen is in landscape: from the orientation reported for the device when
 * there is one (portrait or landscape), else from the shape of the frames it sends.
 */
public class OrientationTracker implements OrientationCallback {
	private volatile Orientation reported;
	private volatile boolean landscape = false;
	private volatile boolean stopped = false;

	@Override
	public void onOrientationChanged(Orientation orientation) {
		reported = orientation;
	}

	public void onImageReceived(DeviceInfo deviceInfo, ScreenCaptureThread thread, int width, int height) {
		if (stopped) {
			return;
		}
		if (reported == Orientation.LANDSCAPE || reported == Orientation.PORTRAIT) {
			landscape = reported == Orientation.LANDSCAPE;
		} else {
			landscape = width > height;
		}
	}

	public boolean isLandscape() {
		return landscape;
	}

	/** Stops following the frames; the last decision stays. */
	public void stop() {
		stopped = true;
	}
}
