package com.torlelin.device.android.emulator;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An Android Virtual Device: its name, its folder (path), its target and its config.ini. AVDs of
 * one configuration compare equal: same target, and the same config once each AVD's own name in
 * the values is put aside (as duplicateAvd renames it).
 */
public class AvdInfo implements Comparable<AvdInfo> {

	private static final String RAM_SIZE_KEY = "hw.ramSize";
	private static final Pattern RAM_SIZE = Pattern.compile("(\\d+)\\s*([MG]?)B?");

	private String name;
	private String path;
	private String target;
	private Map<String, String> config;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	/**
	 * hw.ramSize of config.ini in MB ("1536", "1536M" or "2G"); 0 when not given.
	 */
	public int getConfiguredRamSize() {
		String value = config == null ? null : config.get(RAM_SIZE_KEY);
		Matcher matcher = RAM_SIZE.matcher(value == null ? "" : value.trim().toUpperCase());
		if (!matcher.matches()) {
			return 0;
		}
		int size = Integer.parseInt(matcher.group(1));
		return "G".equals(matcher.group(2)) ? size * 1024 : size;
	}

	private String configuration() {
		Map<String, String> normalized = new TreeMap<String, String>();
		if (config != null) {
			for (Map.Entry<String, String> entry : config.entrySet()) {
				String value = entry.getValue();
				normalized.put(entry.getKey(), name == null || value == null ? value : value.replace(name, "\0"));
			}
		}
		return String.valueOf(target) + normalized;
	}

	@Override
	public int compareTo(AvdInfo other) {
		return configuration().compareTo(other.configuration());
	}

	@Override
	public String toString() {
		return name;
	}
}
