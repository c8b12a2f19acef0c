package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.torlelin.device.android.AndroidDeviceManager;

/**
 * The device managers of each platform. The Android one follows the devices that ddmlib's bridge reports.
 */
public class PlatformRegistry {

	private static final PlatformRegistry instance = new PlatformRegistry();

	private final AndroidDeviceManager androidDeviceManager = new AndroidDeviceManager();

	private PlatformRegistry() {
		AndroidDebugBridge.addDeviceChangeListener(androidDeviceManager);
	}

	public static PlatformRegistry getInstance() {
		return instance;
	}

	public AndroidDeviceManager getAndroidDeviceManager() {
		return androidDeviceManager;
	}
}
