package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the code needs to know of an Android device's build, taken from its properties.
 */
public class DeviceInfo {

	private static final long QUERY_TIMEOUT = 10000L;
	private static final Pattern PROPERTY_LINE = Pattern.compile("^\\[(.*?)\\]: \\[(.*)\\]$", Pattern.MULTILINE);
	/** From Android 8.0 (API 26) "ps" shows only the caller's processes unless given "-e". */
	private static final int ALL_PROCESSES_FLAG_SDK = 26;

	private final String serialNumber;
	private final int sdk;

	private DeviceInfo(String serialNumber, int sdk) {
		this.serialNumber = serialNumber;
		this.sdk = sdk;
	}

	/**
	 * The info of the device from its properties (as query returns them); a missing or unreadable
	 * SDK level counts as 0.
	 */
	public static DeviceInfo of(String serialNumber, Map<String, String> properties) {
		int sdk = 0;
		try {
			sdk = Integer.parseInt(properties.get(AndroidProp.VERSION_SDK.get()).trim());
		} catch (RuntimeException e) {
			// unknown level
		}
		return new DeviceInfo(serialNumber, sdk);
	}

	/**
	 * All the device's properties, as "getprop" lists them.
	 */
	public static Map<String, String> query(AndroidDevice device) {
		String output;
		try {
			output = device.execShell("getprop", QUERY_TIMEOUT);
		} catch (Exception e) {
			throw new InternalException(e, "Failed to read the properties of " + device.getSerialNumber(),
					InternalException.DEVICE_INTERACTION);
		}
		Map<String, String> properties = new HashMap<String, String>();
		Matcher matcher = PROPERTY_LINE.matcher(output.replace("\r", ""));
		while (matcher.find()) {
			properties.put(matcher.group(1), matcher.group(2));
		}
		return properties;
	}

	/**
	 * The device's API level (ro.build.version.sdk).
	 */
	public static int getApiLevel(AndroidDevice device) {
		return Integer.parseInt(device.getProperty(AndroidProp.VERSION_SDK.get()).trim());
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getSdk() {
		return sdk;
	}

	public boolean useAllProcesses() {
		return sdk >= ALL_PROCESSES_FLAG_SDK;
	}
}
