package com.torlelin.settings;

import com.torlelin.config.Settings;

/**
 * Which devices the agent lists, read from the settings when the class loads.
 */
public class AgentSettings {

	/** Only the managed devices that are reserved (setting {@code local.reserved.devices.only}). */
	public static boolean localReservedDevicesOnly = Boolean
			.parseBoolean(Settings.getInstance().getProperty("local.reserved.devices.only", "false"));

	/** Only the cloud server's remote devices (setting {@code remote.devices.only}). */
	public static boolean remoteDevicesOnly = Boolean
			.parseBoolean(Settings.getInstance().getProperty("remote.devices.only", "false"));
}
