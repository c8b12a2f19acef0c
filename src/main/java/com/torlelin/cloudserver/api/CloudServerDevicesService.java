package com.torlelin.cloudserver.api;

import java.util.List;

/**
 * The cloud server's device listing.
 */
public interface CloudServerDevicesService {

	List<CloudServerDeviceInfo> getDevices();
}
