/*
 * Wraps one device entry from the cloud server's list; each getter reads straight through to the
 * wrapped entry, so nothing here is derived or cached.
 */
package com.torlelin.image.agent.remote;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;

/**
 * A device that the cloud server holds.
 */
public class RemoteDevice {

	private final CloudServerDeviceInfo details;

	public RemoteDevice(CloudServerDeviceInfo details) {
		this.details = details;
	}

	/**
	 * Gives the wrapped entry itself, for fields this class has no getter for.
	 */
	public CloudServerDeviceInfo getDeviceDetails() {
		return details;
	}

	public String getDeviceId() {
		return details.getDeviceId();
	}

	public String getDeviceStatus() {
		return details.getDeviceStatus();
	}

	public boolean getAudioSupport() {
		return details.isAudioSupport();
	}

	public boolean isReservedToYou() {
		return details.isReservedToYou();
	}
}
