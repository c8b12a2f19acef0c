package com.torlelin.image.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which agent holds which device; agent 0 means none.
 */
public class AgentRegistry {

	private static final AgentRegistry instance = new AgentRegistry();

	private final Map<String, Integer> agents = new ConcurrentHashMap<>();

	public static AgentRegistry getInstance() {
		return instance;
	}

	public int getAgentForDevice(String serialNumber) {
		return agents.getOrDefault(serialNumber, 0);
	}

	/**
	 * Records the agent that holds the device; 0 releases it.
	 */
	public void setAgentForDevice(String serialNumber, int agent) {
		if (agent == 0) {
			agents.remove(serialNumber);
		} else {
			agents.put(serialNumber, agent);
		}
	}
}
