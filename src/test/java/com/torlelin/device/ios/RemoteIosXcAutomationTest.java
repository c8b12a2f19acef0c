/*
 * Opens iOS devices with ios.remote.xc on, so the registry returns a RemoteIosXcAutomation. Checks
 * that taps, drags, dumps, launches and IPA uploads go through the agent, that a closed agent
 * makes opening fail, and that close leaves no agent connection thread behind.
 */
package com.torlelin.device.ios;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.config.Settings;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.base.IosDeviceApi;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.CommandParams;

import standin.IosDeviceStandIn;

public class RemoteIosXcAutomationTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private IosDeviceStandIn device = new IosDeviceStandIn("SER1");
	private String agent;

	@Before
	public void setUp() throws Exception {
		System.setProperty("app.dir", dir.getRoot().getPath());
		agent = device.serve();
		// The cast to RemoteIosXcAutomation in the first test holds only while this setting
		// selects the XC kind of device.
		Settings.getInstance().setProperty("ios.remote.xc", "true");
	}

	@After
	public void tearDown() throws Exception {
		device.close();
		System.clearProperty("app.dir");
	}

	@Test
	public void xcAutomationDrivesTheRunnerThroughTheAgent() throws Exception {
		DeviceInfo info = new DeviceInfo("SER1");
		info.setModel("iPhone 8");
		info.setOsVersion("12.1");
		info.setAgentAddress(agent);
		RemoteIosXcAutomation ios = (RemoteIosXcAutomation) IosDeviceRegistry.open(info);
		assertTrue(ios.isAlive());
		ios.click(200, 400, false);
		assertEquals(200, device.last("tap").getJSONObject("point1").getInt("y"));
		ios.swipe(0, 100, 200, 300, 500, false, 0);
		// Both checks expect half the given y: the click's 400 arrives as 200, and the swipe's end
		// y of 300 arrives as 150.
		assertEquals(150, device.last("drag").getJSONObject("point2").getInt("y"));
		assertTrue(ios.getDump(DumpOptions.getDefaultInstance()).contains("\"app\":\"com.apple.springboard\""));
		CommandParams params = new CommandParams(new HashMap<>());
		ios.launchApp("com.apple.Preferences", 1000, params);
		assertEquals("com.apple.Preferences", device.frontApp);
		// An unknown bundle must fail as a user input error, not as an internal one.
		try {
			ios.launchApp("com.example.none", 1000, params);
			fail();
		} catch (InternalException e) {
			assertEquals(InternalException.USER_INPUT_ERROR, e.getCauseId());
		}
		File ipa = dir.newFile("a.ipa");
		// The IPA holds only Payload/A.app/Info.plist; uploadApplication must return the
		// CFBundleIdentifier found in it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipa))) {
			zip.putNextEntry(new ZipEntry("Payload/A.app/Info.plist"));
			zip.write(("<plist><dict><key>CFBundleIdentifier</key><string>com.example.a</string></dict></plist>")
					.getBytes());
		}
		assertEquals("com.example.a", ios.uploadApplication(ipa));
		ios.close();
		assertFalse(ios.isAlive());
		assertFalse(device.xcConnected);
	}

	@Test
	public void unreachableAgentFailsTheOpening() throws Exception {
		DeviceInfo info = new DeviceInfo("SER1");
		info.setAgentAddress(agent);
		// The agent is closed before opening, so the address leads nowhere and opening must throw.
		device.close();
		try {
			IosDeviceRegistry.open(info);
			fail();
		} catch (RuntimeException e) {
			// the agent refused the connection
		}
	}

	private static Set<Thread> agentConnections() {
		Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		// Connection threads are known only by their thread name; the set is a snapshot of the
		// threads alive at the call.
		threads.removeIf(t -> !t.getName().equals("agent-stand-in-connection"));
		return threads;
	}

	@Test
	public void closeLeavesNoAgentConnectionOpen() throws Exception {
		device.xcConnected = true;
		Set<Thread> before = agentConnections();
		DeviceInfo info = new DeviceInfo("SER1");
		info.setAgentAddress(agent);
		IosDeviceApi ios = IosDeviceRegistry.open(info);
		ios.close();
		// Connection threads may end a little after close, so this polls every 100 ms, at most 50
		// times or about five seconds, until no thread is left that was not there before.
		for (int i = 0; i < 50 && !before.containsAll(agentConnections()); i++) {
			Thread.sleep(100);
		}
		assertTrue(before.containsAll(agentConnections()));
		assertFalse(ios.isAlive());
	}
}
