/*
 * Asks an agent for its version through a new plain-socket AndroidDevicesService client on every
 * call; nothing is cached. isAtLeast compares the dotted version numerically, part by part.
 */
package com.torlelin.device;

import org.apache.log4j.Logger;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.logging.LogFactory;

/**
 * The versions of the agents, asked of the agent at the address ("host:port").
 */
public class CloudAgentVersions {
	private static Logger log = LogFactory.getLogger(CloudAgentVersions.class);

	private static final CloudAgentVersions instance = new CloudAgentVersions();

	public static CloudAgentVersions getInstance() {
		return instance;
	}

	public String getVersion(String agentAddress) {
		// s[0] is the host and s[1] the port. An address without a colon throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		String[] s = agentAddress.split(":");
		AndroidDevicesService service = AgentManagementClientFactory.createAndroidService(s[0],
				Integer.parseInt(s[1]), 10000, false);
		try {
			String version = service.getAgentVersion();
			log.debug("agent " + agentAddress + " version " + version);
			return version;
		} finally {
			AgentManagementClientFactory.closeClient(service);
		}
	}

	/**
	 * True when the agent's version is the given one ("major.minor...") or newer.
	 */
	public boolean isAtLeast(String agentAddress, String version) {
		String[] have = getVersion(agentAddress).split("\\.");
		String[] need = version.split("\\.");
		// A missing part counts as 0. For example, have "11.3" and need "11.10" gives 3 < 10, so
		// false; have "11" and need "11.0" gives equal parts, so true. A non-numeric part throws
		// NumberFormatException.
		for (int i = 0; i < Math.max(have.length, need.length); i++) {
			int h = i < have.length ? Integer.parseInt(have[i]) : 0;
			int n = i < need.length ? Integer.parseInt(need[i]) : 0;
			if (h != n) {
				return h > n;
			}
		}
		// All parts are equal, so the versions match.
		return true;
	}

	public boolean isAgentVersionAtLeast(String agentAddress, String version) {
		return isAtLeast(agentAddress, version);
	}
}
