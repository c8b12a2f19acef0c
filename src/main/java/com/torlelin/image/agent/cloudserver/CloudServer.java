package com.torlelin.image.agent.cloudserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudserver.api.CloudServerService;
import com.torlelin.config.Settings;

/**
 * The cloud server this agent works with, at the address of the setting {@code cloud.server.address}
 * ({@code host:port}), which is also its id.
 */
public class CloudServer {

	private static final CloudServer instance = new CloudServer();

	private final Map<String, CloudServerService> services = new ConcurrentHashMap<>();

	public static CloudServer getInstance() {
		return instance;
	}

	public String getServerId() {
		return Settings.getInstance().getProperty("cloud.server.address");
	}

	/** A client of the server with that id, kept for later calls. */
	public CloudServerService getService(String serverId) {
		return services.computeIfAbsent(serverId, id -> {
			String[] s = id.split(":");
			return AgentManagementClientFactory.create(CloudServerService.class, s[0], Integer.parseInt(s[1]),
					120000, false);
		});
	}
}
