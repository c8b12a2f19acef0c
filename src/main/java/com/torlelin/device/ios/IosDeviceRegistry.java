package com.torlelin.device.ios;

import org.apache.log4j.Logger;

import com.torlelin.config.Settings;
import com.torlelin.device.CloudAgentVersions;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.base.IosDeviceApi;

/**
 * Where a caller gets control of an iOS device.
 */
public class IosDeviceRegistry {

	private static final Logger log = Logger.getLogger(IosDeviceRegistry.class);

	private final String serialNumber;

	private IosDeviceRegistry(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Connects to a device that a remote agent holds: straight to its XC runner through the agent when the
	 * setting {@code ios.remote.xc} is true, else through the agent's services.
	 */
	public static IosDeviceApi open(DeviceInfo device) {
		if (Boolean.parseBoolean(Settings.getInstance().getProperty("ios.remote.xc"))) {
			return new RemoteIosXcAutomation(device);
		}
		return new RemoteIosDevice(device, (major, minor) -> CloudAgentVersions.getInstance()
				.isAgentVersionAtLeast(device.getAgentAddress(), major + "." + minor));
	}

	public static IosDeviceRegistry forDevice(String serialNumber) {
		return new IosDeviceRegistry(serialNumber);
	}

	/** The device's XC runner has launched too many applications and must be restarted. */
	public void onLaunchLimitReached() {
		log.warn("Launch limit reached on " + serialNumber + "; its XC runner must be restarted.");
	}
}
