package com.torlelin.device;

/**
 * The screen stream settings a device's automation starts with.
 */
public interface ScreenSettings {

	int getQuality();

	void setQuality(int quality);

	int getImageRate();

	int getWindowSize();

	int getRate();
}
