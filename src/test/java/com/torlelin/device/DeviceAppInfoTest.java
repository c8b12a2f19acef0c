/*
 * Checks how DeviceAppInfo splits an activity name into a package name and a short activity name.
 */
package com.torlelin.device;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeviceAppInfoTest {

	@Test
	public void namesOfActivity() {
		DeviceAppInfo info = new DeviceAppInfo();
		info.setActivityName("com.example.app/.ui.MainActivity");
		assertEquals("com.example.app", info.getPackageName());
		// Only the last dotted part, MainActivity, is expected, not ".ui.MainActivity".
		assertEquals("MainActivity", info.getShortActivityName());
	}

	@Test
	public void namesWithoutSlashOrDot() {
		DeviceAppInfo info = new DeviceAppInfo();
		assertNull(info.getPackageName());
		info.setActivityName("launcher");
		// Without a slash the whole name is the package, and there is no short name.
		assertEquals("launcher", info.getPackageName());
		assertNull(info.getShortActivityName());
	}
}
