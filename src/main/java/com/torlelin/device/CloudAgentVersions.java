package com.torlelin.device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.torlelin.image.agent.cloudserver.CloudServer;
import com.torlelin.utils.VersionUtils;

/**
 * The versions of the cloud agents, as the cloud server tells them; each asked once.
 */
public class CloudAgentVersions {

	private static final CloudAgentVersions instance = new CloudAgentVersions();

	private final Map<String, String> versions = new ConcurrentHashMap<>();

	public static CloudAgentVersions getInstance() {
		return instance;
	}

	/** True when the agent at host:port is of that version or later. */
	public boolean isAgentVersionAtLeast(String agentAddress, String version) {
		String agentVersion = versions.computeIfAbsent(agentAddress, address -> {
			CloudServer server = CloudServer.getInstance();
			return server.getService(server.getServerId()).getAgentVersion(address);
		});
		return VersionUtils.isAtLeast(agentVersion, version);
	}
}
