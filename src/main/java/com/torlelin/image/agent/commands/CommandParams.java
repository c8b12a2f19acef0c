package com.torlelin.image.agent.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * The named parameters of a command.
 */
public class CommandParams {

	private final Map<String, Object> params;

	public CommandParams(Map<String, Object> params) {
		this.params = new HashMap<>(params);
	}

	/** True when the parameter is true or "true" (case ignored); false when it is missing. */
	public boolean getBoolean(String name) {
		return Boolean.parseBoolean(String.valueOf(params.get(name)));
	}

	public Map<String, Object> toMap() {
		return new HashMap<>(params);
	}
}
