package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.android.ScreenImage;

/**
 * A source of a device's screen frames sent by its UiAutomator.
 */
public interface AutomatorScreenListener {

	/** The next frame, waiting up to timeout ms; its img is null when none came. */
	ScreenImage pollImage(long timeout);

	void setScreenListening(boolean listen);

	/** The frames of a remote device's UiAutomator. */
	static AutomatorScreenListener of(RemoteAutomatorListener remote) {
		return new AutomatorScreenListener() {
			@Override
			public ScreenImage pollImage(long timeout) {
				return new ScreenImage(remote.pollImage(timeout));
			}

			@Override
			public void setScreenListening(boolean listen) {
				remote.setScreenListening(listen);
			}
		};
	}
}
