package com.torlelin.image.agent.cloudserver;

import java.util.List;
import java.util.stream.Collectors;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerDevicesService;
import com.torlelin.config.Settings;

/**
 * Asks the cloud server at the setting {@code cloud.server.address} ({@code host:port}) for its devices.
 */
public class CloudServerController {

	public static final CloudServerController CONTROLLER = new CloudServerController();

	private static final int TIMEOUT = 30000;

	/**
	 * Every device the cloud server lists.
	 */
	public List<CloudServerDeviceInfo> getCloudServerDevices() {
		String[] address = Settings.getInstance().getProperty("cloud.server.address").split(":");
		CloudServerDevicesService service = AgentManagementClientFactory.create(CloudServerDevicesService.class,
				address[0], Integer.parseInt(address[1]), TIMEOUT, false);
		try {
			return service.getDevices();
		} finally {
			AgentManagementClientFactory.closeClient(service);
		}
	}

	/**
	 * The cloud server's devices whose status is not "offline".
	 */
	public List<CloudServerDeviceInfo> getCloudServerNonOfflineDevices() {
		return getCloudServerDevices().stream().filter(d -> !"offline".equalsIgnoreCase(d.getDeviceStatus()))
				.collect(Collectors.toList());
	}
}
