package com.torlelin.device;

/**
 * A device as a client of the agent sees it.
 */
public interface DeviceClient {

	String getName();

	String getSerialNumber();
}
