/*
 * Opens an iOS device through IosDeviceRegistry with only a serial and an agent address, then
 * checks what reaches the agent served by device. The checks cover taps, typed text, screen size,
 * dump settings from Settings or setParameters, the version gate on those settings and the
 * relaunch flag.
 */
package com.torlelin.device.ios;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.config.Settings;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.base.IosDeviceApi;
import com.torlelin.image.agent.commands.CommandParams;

import standin.IosDeviceStandIn;

public class RemoteIosDeviceTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private IosDeviceStandIn device = new IosDeviceStandIn("SER1");
	private String agent;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own temporary app.dir, set before the agent is served and before any
		// device is opened.
		System.setProperty("app.dir", dir.getRoot().getPath());
		agent = device.serve();
	}

	@After
	public void tearDown() throws Exception {
		device.close();
		System.clearProperty("app.dir");
	}

	private IosDeviceApi open() {
		DeviceInfo info = new DeviceInfo("SER1");
		info.setAgentAddress(agent);
		return IosDeviceRegistry.open(info);
	}

	@Test
	public void remoteDeviceWorksThroughTheAgent() {
		IosDeviceApi ios = open();
		assertTrue(ios.isAlive());
		ios.click(10, 20, false);
		// The tap arrives with its point under point1, and a y of 20 shows that coordinates pass
		// through unchanged for this device.
		assertEquals(20, device.last("tap").getJSONObject("point1").getInt("y"));
		ios.type("hi");
		assertEquals("hi", device.text);
		assertEquals(new Dimension(375, 667), ios.getScreenSize());
		ios.setParameters("{\"maxDepth\":5}");
		assertTrue(ios.dump(DumpOptions.getDefaultInstance()).contains("\"maxDepth\":\"5\""));
		ios.close();
		assertFalse(ios.isAlive());
	}

	@Test
	public void dumpSettingsAreTheUsersOverTheDefaults() {
		Settings.getInstance().setProperty("ios.dump.maxDepth", "7");
		Settings.getInstance().setProperty("xcelement.type.include", "false");
		IosDeviceApi ios = open();
		ios.getPickerValues("wheel", 0, 0, 9, 9, 0, DumpOptions.getDefaultInstance());
		// Before setParameters, maxDepth comes from the ios.dump.maxDepth setting as the string
		// "7"; afterwards the 5 given to setParameters wins.
		assertEquals("7", device.last("picker_values").get("maxDepth"));
		ios.setParameters("{\"maxDepth\":5}");
		ios.select("wheel", 0, 0, 9, 9, "0", "a", false, false, DumpOptions.getDefaultInstance());
		assertEquals("5", device.last("picker_set_value").get("maxDepth"));
		ios.dump(DumpOptions.getDefaultInstance());
		// The setting was stored as the text false but reaches the dump command as a boolean.
		assertEquals(false, device.last("dump").get("xcelement.type.include"));
	}

	@Test
	public void olderAgentsGetNoDumpSettings() {
		// An agent reporting 11.2 counts as older, so picker_set_value must carry no maxDepth even
		// after setParameters.
		device.agentVersion = "11.2";
		IosDeviceApi ios = open();
		ios.setParameters("{\"maxDepth\":5}");
		ios.select("wheel", 0, 0, 9, 9, "0", "a", false, false, DumpOptions.getDefaultInstance());
		assertFalse(device.last("picker_set_value").has("maxDepth"));
	}

	@Test
	public void launchPassesTheRelaunchFlag() {
		IosDeviceApi ios = open();
		ios.launch("com.apple.Preferences", 5, new CommandParams(Collections.singletonMap("relaunch", true)));
		assertEquals("com.apple.Preferences", device.last("kill_and_launch").get("bundleID"));
	}
}
