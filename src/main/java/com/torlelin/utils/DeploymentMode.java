package com.torlelin.utils;

import com.torlelin.config.Settings;

/**
 * How the agent is deployed: on a user's machine, or in the cloud (setting {@code deployment.mode}).
 */
public enum DeploymentMode {
	LOCAL, CLOUD;

	public static boolean isCloud() {
		return CLOUD.name().equalsIgnoreCase(Settings.getInstance().getProperty("deployment.mode", LOCAL.name()));
	}
}
