package com.torlelin.image.agent.remote;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;

/**
 * A connection to a remote agent at host:port; its services are clients of the agent.
 */
public class RemoteAgentConnection {

	private static final int TIMEOUT = 60000;

	private final AgentManagementService managementService;

	public RemoteAgentConnection(String host, int port, boolean secure) {
		managementService = AgentManagementClientFactory.create(AgentManagementService.class, host, port, TIMEOUT,
				secure);
	}

	public AgentManagementService getManagementService() {
		return managementService;
	}

	public void close() {
		AgentManagementClientFactory.closeClient(managementService);
	}
}
