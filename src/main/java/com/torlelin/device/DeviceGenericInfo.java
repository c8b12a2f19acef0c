/*
 * Carries the five attributes that DeviceInfoFactory gathers from each kind of device, and writes
 * them as attributes of a DOM element.
 */
package com.torlelin.device;

import org.w3c.dom.Element;

/**
 * The attributes every listed device has: name, serial number, os, version and model.
 */
public class DeviceGenericInfo {

	private final String name;
	private final String serialNumber;
	private final String os;
	private final String version;
	private final String model;

	public DeviceGenericInfo(String name, String serialNumber, String os, String version, String model) {
		this.name = name;
		this.serialNumber = serialNumber;
		this.os = os;
		this.version = version;
		this.model = model;
	}

	public void addToElement(Element element) {
		// String.valueOf writes a null name, os, version or model as the text "null"; the serial
		// number is passed as it is.
		element.setAttribute("name", String.valueOf(name));
		element.setAttribute("serialnumber", serialNumber);
		element.setAttribute("os", String.valueOf(os));
		element.setAttribute("version", String.valueOf(version));
		element.setAttribute("model", String.valueOf(model));
	}
}
