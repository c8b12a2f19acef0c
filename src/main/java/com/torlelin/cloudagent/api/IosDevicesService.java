package com.torlelin.cloudagent.api;

/**
 * The agent's service for the XC connections of its iOS devices, each named by its serial number.
 */
public interface IosDevicesService {

	boolean isXCConnectionAvailable(String serialNumber);

	void closeXCConnection(String serialNumber);

	void closeXCConnectionForcibly(String serialNumber);

	/** Fails when the device is not stable enough to be used. */
	void verifyDeviceStable(String serialNumber);

	/** The bundle id of the application in front. */
	String getCurrentFrontMostApp(String serialNumber);

	boolean unlockDevice(String serialNumber);
}
