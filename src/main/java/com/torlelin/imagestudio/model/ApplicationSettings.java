package com.torlelin.imagestudio.model;

import com.torlelin.config.Settings;

/**
 * The application settings by key, read from the settings store.
 */
public class ApplicationSettings {
	private static final ApplicationSettings instance = new ApplicationSettings();

	public static ApplicationSettings getInstance() {
		return instance;
	}

	public String getProperty(SettingKey key) {
		return Settings.getInstance().getProperty(key.getKey(), key.getDefaultValue());
	}
}
