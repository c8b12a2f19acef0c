package com.torlelin.device.android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Forwards local ports to ports of a device, each forward known by a name. A local port of -1
 * lets the forwarder pick one.
 */
public interface PortForwarder {

	InetSocketAddress forward(int localPort, int remotePort, String name) throws IOException;

	InetSocketAddress getPortAddress(int localPort, int remotePort, String name);

	Socket openSocket(InetSocketAddress address, int timeout);

	void removeForward(String name);
}
