/*
 * Tests how XCAutomationDevice handles agent replies: status turned into a result or an exception,
 * and retries after alert-handled replies and timeouts. It also covers closing after two failures
 * in a row, the launch-count recovery demand, length-prefixed socket frames and the settings sent
 * with dumps.
 */
package com.torlelin.device.ios.base;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.config.Settings;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.dump.DumpBuilder;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.IosDeviceRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.commands.CommandParams;

import standin.IosDeviceStandIn;

public class XCAutomationDeviceTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private IosDeviceStandIn device = new IosDeviceStandIn("SER1");
	private XCAutomationDevice ios;

	@Before
	public void setUp() throws Exception {
		System.setProperty("app.dir", dir.getRoot().getPath());
		DeviceInfo info = new DeviceInfo("SER1");
		info.setOsVersion("12.1");
		info.setAgentAddress(device.serve());
		Settings.getInstance().setProperty("ios.remote.xc", "true");
		ios = (XCAutomationDevice) IosDeviceRegistry.open(info);
	}

	@After
	public void tearDown() throws Exception {
		ios.close();
		device.close();
		System.clearProperty("app.dir");
	}

	/**
	 * Returns the simple class name and message of an InternalException the command throws, or
	 * null when the command completes; other exceptions pass through.
	 */
	private static String failure(Runnable command) {
		try {
			command.run();
		} catch (InternalException e) {
			return e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		return null;
	}

	@Test
	public void replyStatusDecidesResultOrException() {
		assertEquals("1.0", ios.getVersion());
		// A click at (-2,0) is reported as point (-1,0), with x halved, through an
		// OperationFailureException, a subclass that the helper catches.
		assertEquals("OperationFailureException: Point (-1,0) is off the screen", failure(() -> ios.click(-2, 0, false)));
		assertEquals("InternalException: Operation failed.", failure(() -> ios.clearText(new java.awt.Point())));
		device.xcConnected = false;
		assertEquals("InternalException: The XC connection is down", failure(() -> ios.type("a")));
	}

	@Test
	public void alertHandledRepliesAreRetriedTwice() {
		// One pending alert costs one retry and the dump still comes through. With three pending,
		// both retries are spent, the third reply "alert closed" is returned as the dump, and the
		// count ends at 0.
		device.alertsPending = 1;
		assertTrue(ios.getDump(DumpOptions.getDefaultInstance()).startsWith("{\"app\""));
		device.alertsPending = 3;
		assertEquals("alert closed", ios.getDump(DumpOptions.getDefaultInstance()));
		assertEquals(0, device.alertsPending);
	}

	@Test
	public void timeoutReinitializesAndRetriesOnce() {
		// With a 100 ms timeout and one stalled reply, the first tap times out; the connection is
		// reinitialised and the tap is sent again, so the agent sees two taps.
		ios.socketTimeout = 100;
		device.stalls = 1;
		ios.click(10, 10, false);
		assertEquals(2, device.received.stream().filter(c -> c.getString("command").equals("tap")).count());
		assertTrue(ios.isAlive());
	}

	@Test
	public void secondFailureInARowClosesTheConnection() {
		// The success in between resets the count, so the connection stays alive after the second
		// failure and closes on the third, which is the second in a row.
		device.xcConnected = false;
		assertNotNull(failure(ios::getVersion));
		device.xcConnected = true;
		ios.getVersion();
		device.xcConnected = false;
		assertNotNull(failure(ios::getVersion));
		assertTrue(ios.isAlive());
		assertNotNull(failure(ios::getVersion));
		assertFalse(ios.isAlive());
	}

	@Test
	public void tooManyLaunchesDemandRecovery() {
		device.launchCounter = 63;
		try {
			ios.launchApp("com.apple.Preferences", 1000, new CommandParams(new HashMap<>()));
			fail();
		} catch (DeviceNeedsRecoveryException e) {
			assertEquals(DeviceNeedsRecoveryException.DeviceRecoveryMethod.RestartAutomation,
					e.suggestedRecoveryMethod);
		}
	}

	@Test(timeout = 30000)
	public void unansweredLaunchIsRetriedAfterItsMillisecondTimeout() {
		ios.socketTimeout = 100;
		device.stalls = 1;
		ios.launchApp("com.apple.Preferences", 1000, new CommandParams(new HashMap<>()));
		assertEquals("com.apple.Preferences", device.frontApp);
	}

	@Test
	public void framesAreLittleEndianLengthPrefixed() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort());
				Socket peer = server.accept()) {
			// The device's socket is swapped for a loopback connection whose other end the test
			// reads and writes.
			ios.socket = client;
			ios.sendData("abc");
			byte[] frame = new byte[7];
			new DataInputStream(peer.getInputStream()).readFully(frame);
			assertArrayEquals(new byte[] { 3, 0, 0, 0, 'a', 'b', 'c' }, frame);
			// The peer sends one whole frame, length 2 and "ok", then only a length prefix with no
			// payload, so the second read must end in an IOException.
			peer.getOutputStream().write(new byte[] { 2, 0, 0, 0, 'o', 'k', 0, 0, 0, 2 });
			assertEquals("ok", ios.readImage(1000));
			try {
				ios.readImage(1000);
				fail();
			} catch (Exception e) {
				assertTrue(e instanceof IOException);
			}
		}
	}

	@Test
	public void dumpCommandCarriesPerAppTuningAndTheCallersOptions() {
		device.frontApp = "com.apple.mobilesafari";
		ios.getDump(DumpOptions.getDefaultInstance());
		JSONObject dump = device.last("dump");
		// With com.apple.mobilesafari in front, the dump carries per-app values the test never
		// set. Explicit dump parameters and the caller's options later replace them, and asking
		// for attributes drops the exclusion.
		assertEquals(10, dump.getInt("maxDepth"));
		assertEquals("false", dump.get("xcelement.type.include"));
		assertTrue(dump.has("dump.attributes.exclude"));
		ios.setDumpParameters("{\"maxDepth\":4}");
		ios.getDump(new DumpBuilder().addOption("maxChildren", "9").attributes("isVisible").build());
		dump = device.last("dump");
		assertEquals(4, dump.get("maxDepth"));
		assertEquals(9, dump.get("maxChildren"));
		assertFalse(dump.has("dump.attributes.exclude"));
	}
}
