/*
 * Holds the identity fields read for one USB-connected iOS device, fixed at construction; name,
 * version or product type may be null when the device info lacked that key.
 */
package com.torlelin.image.agent.iphone.iosbridge;

/**
 * An iOS device connected to the agent's host by USB.
 */
public class IosBridgeDevice {

	private final String serialNumber;
	private final String name;
	private final String version;
	private final String productType;

	public IosBridgeDevice(String serialNumber, String name, String version, String productType) {
		this.serialNumber = serialNumber;
		this.name = name;
		this.version = version;
		this.productType = productType;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getProductType() {
		return productType;
	}
}
