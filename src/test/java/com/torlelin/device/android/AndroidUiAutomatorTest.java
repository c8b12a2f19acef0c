package com.torlelin.device.android;

import static org.junit.Assert.*;

import com.torlelin.device.DeviceDescriptor;
import com.torlelin.device.DeviceKey;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lombok.SneakyThrows;

/**
 * The command lines an automator writes, read by a device side that answers every command with
 * status true, except "bogus".
 */
public class AndroidUiAutomatorTest {

	ServerSocket deviceSide;
	final List<String> received = new ArrayList<>();
	AndroidUiAutomator automator;

	static final PortForwarder LOOPBACK = new PortForwarder() {
		public InetSocketAddress forward(int localPort, int remotePort, String name) {
			return new InetSocketAddress(InetAddress.getLoopbackAddress(), remotePort);
		}

		public InetSocketAddress getPortAddress(int localPort, int remotePort, String name) {
			return forward(localPort, remotePort, name);
		}

		@SneakyThrows
		public Socket openSocket(InetSocketAddress address, int timeout) {
			return new Socket(address.getAddress(), address.getPort());
		}

		public void removeForward(String name) {
		}
	};

	static DeviceDescriptor descriptor(String serial) {
		return new DeviceDescriptor() {
			public String getDeviceId() {
				return serial;
			}

			public String getSerialNumber() {
				return serial;
			}

			public boolean isRemote() {
				return false;
			}
		};
	}

	@Before
	public void connect() throws Exception {
		deviceSide = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(this::answer).start();
		// Already connected: this test skips the launch that init() does.
		automator = new AndroidUiAutomator(descriptor("s1"), LOOPBACK, null, null, new HashMap<>(), null, null) {
			@Override
			public void init() {
			}
		};
		automator.connectSocket(deviceSide.getLocalPort());
	}

	@After
	public void close() throws Exception {
		automator.terminate();
		deviceSide.close();
	}

	@SneakyThrows
	private void answer() {
		try (Socket s = deviceSide.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			for (String line; (line = in.readLine()) != null;) {
				JSONObject cmd = new JSONObject(line);
				List<String> words = new ArrayList<>();
				words.add(cmd.getString("command"));
				cmd.getJSONArray("params").forEach(p -> words.add((String) p));
				synchronized (received) {
					received.add(String.join(" ", words));
				}
				if (cmd.getString("response").equals("true")) {
					out.println(new JSONObject().put("status", !words.contains("bogus")).put("result", "true"));
				}
			}
		}
	}

	private List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	@Test
	public void methodCommandsAndADroppedLeadingShell() {
		assertTrue(automator.pressHardwareKey(HardwareKey.HOME));
		assertEquals("true", automator.runAdbCommand("shell", "getprop", "x"));
		assertNull(automator.runAdbCommand("bogus"));
		assertEquals(List.of("method method:pressHome", "runADBCommand getprop x", "runADBCommand bogus"), received());
	}

	@Test
	public void failedTextOperationsAreErrors() {
		assertTrue(automator.sendTextOperation("bogus", 0, 0, 0, 1, "a").error);
		assertTrue(automator.swipeTextOperation("bogus", 0, 0, 0, 1, "a").error);
		assertFalse(automator.sendTextOperation("WORD", 0, 0, 0, 1, "a").error);
	}

	@Test
	public void swipePathRepeatsTheEndsAndStaysOnScreen() {
		assertTrue(automator.swipeSmooth(50, 0, 100, 300, 100, 600, false, new Dimension(250, 1000)));
		JSONArray points = new JSONArray(received().get(0).substring("swipe2 ".length()));
		List<Integer> xs = new ArrayList<>();
		for (int i = 0; i < points.length(); i++) {
			xs.add(points.getJSONObject(i).getInt("x"));
			assertEquals(100, points.getJSONObject(i).getInt("y"));
		}
		assertEquals(List.of(0, 0, 0, 0, 0, 0, 100, 200, 250, 250, 250, 250, 250, 250), xs);

		automator.setSimpleSwipe(true);
		assertTrue(automator.swipeSmooth(50, 0, 100, 300, 100, 600, false, new Dimension(250, 1000)));
		assertEquals("method method:swipe i:0 i:100 i:300 i:100 i:300", received().get(1));
	}

	@Test
	public void typeTextSendsKeysAndTokensAndStopsAfterPaste() {
		automator.typeText("a\b\bB{ESC}{volume_up}{paste}zz", 0, true);
		assertEquals(List.of("pressKeyNew 29 0 1", "pressKeyNew 67 0 2", "pressKeyNew 30 1 1",
				"method method:pressBack", "pressKeyCode 24 0", "pressKeyCode 279 0"), received());
	}

	@Test
	public void keyCodesOfCharacters() {
		DeviceKey key = DeviceKey.fromText("!");
		assertEquals(8, key.keyCode);
		assertEquals(1, key.metaState);
		assertTrue(key.fastPress);
		assertEquals(76, DeviceKey.fromText("?").keyCode);
		assertEquals(62, DeviceKey.fromText(" ").keyCode);
		assertEquals(0, DeviceKey.fromText("z").metaState);
		assertFalse(DeviceKey.fromText("{SWITCH}").fastPress);
		assertThrows(IllegalArgumentException.class, () -> DeviceKey.fromText("é"));
	}
}
