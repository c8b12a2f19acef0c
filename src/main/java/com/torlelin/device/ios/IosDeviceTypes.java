package com.torlelin.device.ios;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IosDeviceTypes {

	private static final Pattern GENERATION = Pattern.compile("(\\d+),(\\d+)");

	/**
	 * The generation in a product type as a dotted number: "iPhone10,3" gives "10.3"; null when it has
	 * none.
	 */
	public static String getIosType(String productType) {
		Matcher m = productType == null ? null : GENERATION.matcher(productType);
		return m != null && m.find() ? m.group(1) + "." + m.group(2) : null;
	}
}
