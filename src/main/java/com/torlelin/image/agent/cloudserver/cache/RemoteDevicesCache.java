package com.torlelin.image.agent.cloudserver.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.remote.RemoteDevice;

/**
 * The cloud server's devices as remote devices; when the cloud server can't be reached the last list
 * it gave is kept.
 */
public class RemoteDevicesCache {

	public static final RemoteDevicesCache CACHE = new RemoteDevicesCache();

	private static final Logger log = Logger.getLogger(RemoteDevicesCache.class);

	private volatile List<RemoteDevice> devices = new ArrayList<>();

	public List<RemoteDevice> getCloudServerRemoteDevices() {
		try {
			devices = CloudServerController.CONTROLLER.getCloudServerDevices().stream().map(RemoteDevice::new)
					.collect(Collectors.toList());
		} catch (Exception e) {
			log.warn("Failed to get the cloud server devices, using the last list", e);
		}
		return devices;
	}
}
