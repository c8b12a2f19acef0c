package com.torlelin.device;

import com.torlelin.device.android.ScreenRunMode;

import java.io.IOException;

/**
 * Sets how often a device's screen is collected.
 */
public interface ScreenController {

	void setRunMode(ScreenRunMode runMode) throws IOException;
}
