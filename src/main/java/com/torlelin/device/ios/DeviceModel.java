package com.torlelin.device.ios;

/**
 * The kind of an iOS device, from its device type or product type text.
 */
public enum DeviceModel {
	IPHONE, IPAD, IPOD, UNKNOWN;

	public static DeviceModel convert(String type) {
		String text = type == null ? "" : type.toLowerCase();
		if (text.contains("iphone")) {
			return IPHONE;
		}
		if (text.contains("ipad")) {
			return IPAD;
		}
		if (text.contains("ipod")) {
			return IPOD;
		}
		return UNKNOWN;
	}
}
