package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Opens sockets to the service ports of the agent at host:port, over SSL when the agent is secured.
 */
public class AgentTargetedSocketFactory {

	private final boolean secure;

	public AgentTargetedSocketFactory(String host, int port, boolean secure) {
		this.secure = secure;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return secure ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
	}
}
