package com.torlelin.device;

import java.io.File;

import com.torlelin.config.Settings;

/**
 * Where the agent keeps files about devices.
 */
public class DevicePaths {

	/**
	 * {@code <app dir>/profiles}: one folder per iOS provisioning profile, named by its UUID.
	 */
	public static File getProfilesDirectory() {
		return new File(Settings.getApplicationBaseDir(), "profiles");
	}
}
