package com.torlelin.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

public class SocketUtils {
	private static final Logger LOG = Logger.getLogger(SocketUtils.class);

	/**
	 * A server socket on the loopback address (port 0: a free port), or null when it cannot be opened.
	 */
	public static ServerSocket openServerSocket(int port) {
		try {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			LOG.error("Could not open a server socket on port " + port, e);
			return null;
		}
	}
}
