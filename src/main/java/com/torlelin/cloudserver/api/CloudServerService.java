package com.torlelin.cloudserver.api;

import java.util.List;

/**
 * The cloud server's service to the agents it works with.
 */
public interface CloudServerService {

	/** Makes sure the iOS device's XC connection is up on the agent that holds the device. */
	void makeSureIosDeviceInitialized(String serialNumber);

	/** Every device the cloud server lists, with its status. */
	List<CloudServerDeviceInfo> getDevices();
}
