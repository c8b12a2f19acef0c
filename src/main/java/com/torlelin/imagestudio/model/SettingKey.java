package com.torlelin.imagestudio.model;

/**
 * The keys of the application settings, each with its default.
 */
public enum SettingKey {
	/** How a remote agent is reached: "http" through the cloud's HTTP API, else directly. */
	CLOUD_REMOTE_API_TYPE("cloud.remote.api.type", "tcp");

	private final String key;
	private final String defaultValue;

	SettingKey(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
