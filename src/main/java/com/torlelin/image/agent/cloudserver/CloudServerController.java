package com.torlelin.image.agent.cloudserver;

import java.util.List;
import java.util.stream.Collectors;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;

/**
 * Asks the cloud server (CloudServer) for its devices.
 */
public class CloudServerController {

	public static final CloudServerController CONTROLLER = new CloudServerController();

	/**
	 * Every device the cloud server lists.
	 */
	public List<CloudServerDeviceInfo> getCloudServerDevices() {
		CloudServer server = CloudServer.getInstance();
		return server.getService(server.getServerId()).getDevices();
	}

	/**
	 * The cloud server's devices whose status is not "offline".
	 */
	public List<CloudServerDeviceInfo> getCloudServerNonOfflineDevices() {
		return getCloudServerDevices().stream().filter(d -> !"offline".equalsIgnoreCase(d.getDeviceStatus()))
				.collect(Collectors.toList());
	}
}
