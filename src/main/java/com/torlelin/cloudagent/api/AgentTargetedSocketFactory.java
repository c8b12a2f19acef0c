package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Opens sockets to the ports that an agent serves, over TLS when the agent is secured.
 */
public class AgentTargetedSocketFactory {

	private final boolean secure;

	/** A factory for the agent at agentHost:agentPort. */
	public AgentTargetedSocketFactory(String agentHost, int agentPort, boolean secure) {
		this.secure = secure;
	}

	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}
}
