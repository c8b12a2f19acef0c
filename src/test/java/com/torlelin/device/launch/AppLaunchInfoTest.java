/*
 * Checks that AppLaunchInfo keeps the bundle ID, device ID, launch mode and port it is given, and
 * that it refuses missing IDs with an internal error.
 */
package com.torlelin.device.launch;

import static org.junit.Assert.*;

import com.torlelin.image.agent.InternalException;

import org.junit.Test;

public class AppLaunchInfoTest {

	@Test
	public void keepsLaunchDetails() {
		AppLaunchInfo info = new AppLaunchInfo("com.example.app", "emulator-5554", LaunchMode.INSTRUMENTED, 8100);
		assertEquals("com.example.app", info.bundleId);
		assertEquals("emulator-5554", info.deviceId);
		assertEquals(LaunchMode.INSTRUMENTED, info.launchMode);
		assertEquals(Integer.valueOf(8100), info.port);
	}

	@Test
	public void refusesMissingIds() {
		// Each row makes one ID null, a single space or empty, and every row must throw.
		String[][] bad = { { null, "d" }, { " ", "d" }, { "b", null }, { "b", "" } };
		for (String[] ids : bad) {
			try {
				new AppLaunchInfo(ids[0], ids[1], null, null);
				fail();
			} catch (InternalException e) {
				assertEquals(InternalException.INTERNAL_ERROR, e.getCauseId());
			}
		}
	}
}
