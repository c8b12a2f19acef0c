/*
 * Holds the open remote agent connections in one map shared through the single instance, so any
 * thread can register, look up or drop a connection by its id.
 */
package com.torlelin.device;

import com.torlelin.image.agent.remote.RemoteAgentConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open connections to remote agents, by connection id.
 */
public class RemoteAgentConnections {

	private static final RemoteAgentConnections instance = new RemoteAgentConnections();

	/**
	 * A concurrent map lets threads add and remove without locking; adding under an id already
	 * held replaces the earlier connection without closing it.
	 */
	private final Map<String, RemoteAgentConnection> connections = new ConcurrentHashMap<String, RemoteAgentConnection>();

	public static RemoteAgentConnections getInstance() {
		return instance;
	}

	public RemoteAgentConnection getConnection(String connectionId) {
		return connections.get(connectionId);
	}

	public void addConnection(String connectionId, RemoteAgentConnection connection) {
		connections.put(connectionId, connection);
	}

	/**
	 * Forgets the connection and closes it.
	 */
	public void removeConnection(String connectionId) {
		// Only a connection actually removed is closed, so an unknown id or a second removal of
		// the same id does nothing.
		RemoteAgentConnection connection = connections.remove(connectionId);
		if (connection != null) {
			connection.close();
		}
	}
}
