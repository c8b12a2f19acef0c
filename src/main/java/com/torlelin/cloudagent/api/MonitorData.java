/*
 * Holds one monitor reading, sent in serialized form on a device's monitor stream. The fields are
 * final, but getData hands back the map itself, so a caller's changes to it show in this object.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One reading of a device's UiAutomator monitor: its monitor values, display rotation (quarter turns)
 * and foreground application.
 */
public class MonitorData implements Serializable {
	/**
	 * The sender and the receiver must both hold this value, or deserialization fails.
	 */
	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> data;
	private final int orientation;
	private final String currentAppPackage;
	private final String currentAppActivity;

	public MonitorData(HashMap<String, String> data, int orientation, String currentAppPackage,
			String currentAppActivity) {
		this.data = data;
		this.orientation = orientation;
		this.currentAppPackage = currentAppPackage;
		this.currentAppActivity = currentAppActivity;
	}

	public HashMap<String, String> getData() {
		return data;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getCurrentAppPackage() {
		return currentAppPackage;
	}

	public String getCurrentAppActivity() {
		return currentAppActivity;
	}
}
