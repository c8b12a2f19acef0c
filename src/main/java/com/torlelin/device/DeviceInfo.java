package com.torlelin.device;

import com.google.gson.Gson;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the agent knows of a device: serial number, model, OS version, product type and, for a device
 * that a remote agent holds, that agent's address ({@code host:port}) and whether it is reached over TLS.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeviceInfo {

	private final String serialNumber;
	private String model;
	private String osVersion;
	private String productType;
	private String agentAddress;
	private boolean agentSecured;

	public DeviceInfo(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/** True for a device that a remote agent holds. */
	public boolean isRemote() {
		return agentAddress != null;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	@Override
	public String toString() {
		return serialNumber;
	}
}
