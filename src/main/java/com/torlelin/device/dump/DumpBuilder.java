package com.torlelin.device.dump;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds {@link DumpOptions}; a later option of the same name replaces the earlier one.
 */
public class DumpBuilder {

	private final Map<String, String> options = new LinkedHashMap<>();
	private Boolean includeType;
	private String[] attributes;

	public DumpBuilder() {
	}

	DumpBuilder(Map<String, String> options, Boolean includeType, String[] attributes) {
		this.options.putAll(options);
		this.includeType = includeType;
		this.attributes = attributes;
	}

	public DumpBuilder addOption(String name, String value) {
		options.put(name, value);
		return this;
	}

	public DumpBuilder includeType(boolean include) {
		includeType = include;
		return this;
	}

	public DumpBuilder attributes(String... names) {
		attributes = names;
		return this;
	}

	public DumpOptions build() {
		return new DumpOptions(options, includeType, attributes);
	}
}
