package com.torlelin.cloudagent.api;

/**
 * The management service of a remote agent (a client from AgentManagementClientFactory).
 */
public interface AgentManagementService {

	/**
	 * Runs adb on the agent's machine with the given arguments ("-s", serial, command...) and returns
	 * what it printed.
	 */
	String runAdbShell(long timeout, String[] params);
}
