package com.torlelin.device.ios.base;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.torlelin.config.Settings;

/**
 * Limits of a screen dump: maxDepth, maxArrayCount, maxChildren and traverseFromParentsToChildren. A
 * caller sets them as a JSON object ({@link #setParameters}); the defaults are the settings
 * {@code ios.dump.<name>}, read by {@link #reload}. Unset limits are left out.
 */
public class DumpSettings {

	private static final List<String> INTEGER_KEYS = Arrays.asList("maxDepth", "maxArrayCount", "maxChildren");
	private static final String TRAVERSE = "traverseFromParentsToChildren";

	private final JSONObject values = new JSONObject();

	/** The defaults as the settings hold them now. */
	public static DumpSettings getDefault() {
		DumpSettings settings = new DumpSettings();
		settings.reload();
		return settings;
	}

	/** The names of the limits that are numbers. */
	public static List<String> getIntegerKeys() {
		return INTEGER_KEYS;
	}

	/** Sets the limits that the JSON object names; the others stay as they were. */
	public synchronized void setParameters(String json) {
		JSONObject given = new JSONObject(json);
		for (String key : INTEGER_KEYS) {
			if (given.has(key)) {
				values.put(key, given.getInt(key));
			}
		}
		if (given.has(TRAVERSE)) {
			values.put(TRAVERSE, given.getBoolean(TRAVERSE));
		}
	}

	/** Reads the limits anew from the settings. */
	public synchronized void reload() {
		values.clear();
		Settings settings = Settings.getInstance();
		for (String key : INTEGER_KEYS) {
			String value = settings.getProperty("ios.dump." + key);
			if (value != null) {
				values.put(key, Integer.parseInt(value.trim()));
			}
		}
		String traverse = settings.getProperty("ios.dump." + TRAVERSE);
		if (traverse != null) {
			values.put(TRAVERSE, Boolean.parseBoolean(traverse.trim()));
		}
	}

	public void refresh() {
		reload();
	}

	/** True when any limit is set. */
	public synchronized boolean isConfigured() {
		return !values.isEmpty();
	}

	public boolean isEnabled() {
		return isConfigured();
	}

	/** Puts the set limits into a dump command. */
	public synchronized void applyTo(JSONObject command) {
		for (String key : values.keySet()) {
			command.put(key, values.get(key));
		}
	}

	public synchronized Integer getMaxDepth() {
		return (Integer) values.opt("maxDepth");
	}

	public synchronized Integer getMaxArrayCount() {
		return (Integer) values.opt("maxArrayCount");
	}

	public synchronized Integer getMaxChildren() {
		return (Integer) values.opt("maxChildren");
	}

	public synchronized Boolean getTraverseFromParentsToChildren() {
		return (Boolean) values.opt(TRAVERSE);
	}
}
