package com.torlelin.device;

/**
 * Names a device to the code that drives it.
 */
public interface DeviceDescriptor {

	String getDeviceId();

	String getSerialNumber();

	boolean isRemote();
}
