/*
 * Gives a device connection as a UsbmuxConnector by asking the agent's socket factory for a socket
 * to a fixed host and port. Each getSocket call opens a new socket; nothing is pooled or kept.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.device.ios.usbmux.UsbmuxConnector;
import com.torlelin.device.ios.usbmux.UsbmuxDevice;

/**
 * Reaches a port of an iOS device that an agent holds, through sockets the agent's factory opens to
 * host:port.
 */
public class IosBridge implements UsbmuxConnector {

	private static final Logger log = Logger.getLogger(IosBridge.class);

	/**
	 * Used only in the log line, to tell which device a connection is for.
	 */
	private final String serialNumber;
	private final String host;
	private final int port;
	private final AgentTargetedSocketFactory socketFactory;

	public IosBridge(String serialNumber, UsbmuxDevice device, String host, int port,
			AgentTargetedSocketFactory socketFactory) {
		this.serialNumber = serialNumber;
		this.host = host;
		this.port = port;
		this.socketFactory = socketFactory;
	}

	@Override
	public Socket getSocket() throws IOException {
		log.info("Connecting to " + serialNumber + " through " + host + ":" + port);
		// Nothing is caught here, so a failure to connect reaches the caller; the returned socket
		// is the caller's to close.
		return socketFactory.createSocket(host, port);
	}
}
