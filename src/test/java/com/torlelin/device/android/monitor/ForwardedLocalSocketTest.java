package com.torlelin.device.android.monitor;

import static com.torlelin.device.android.monitor.OrientationPollerTest.*;
import static org.junit.Assert.*;

import com.torlelin.utils.concurrent.Timeout;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ForwardedLocalSocketTest {

	@Test
	public void forwardReachesTheListenerAndIsRemoved() throws Exception {
		useStandInAdb();
		SocketBase socket = new ForwardSession(new AndroidDevice(SERIAL, Timeout.of(10000))).open("minicap");
		assertTrue(socket.initialized());
		String port = socket.toString().split(":")[1];
		assertTrue(adb("forward", "--list").contains(SERIAL + " tcp:" + port + " localabstract:minicap"));
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(port), 1, InetAddress.getLoopbackAddress());
				Socket s = socket.openSocket(); Socket peer = listener.accept()) {
			s.getOutputStream().write(7);
			assertEquals(7, peer.getInputStream().read());
		}
		socket.removeForward();
		assertFalse(adb("forward", "--list").contains("tcp:" + port + " "));
	}
}
