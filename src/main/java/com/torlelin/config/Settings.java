package com.torlelin.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The application's settings store: {@code <app dir>/app.properties}. The app dir is the system
 * property {@code app.dir}, else the working directory.
 */
public class Settings {

	private static final String FILE_NAME = "app.properties";

	private static Settings instance;

	private final File file;
	private final Properties properties = new Properties();

	private Settings(File file) {
		this.file = file;
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Failed to read " + file, e);
			}
		}
	}

	/**
	 * The store of the current app dir; read anew when the app dir changed since the last call.
	 */
	public static synchronized Settings getInstance() {
		File file = new File(getApplicationBaseDir(), FILE_NAME);
		if (instance == null || !instance.file.equals(file)) {
			instance = new Settings(file);
		}
		return instance;
	}

	public static String getApplicationBaseDir() {
		return new File(System.getProperty("app.dir", System.getProperty("user.dir"))).getAbsolutePath();
	}

	/**
	 * True when the agent serves several sessions at once (the setting {@code multi.session}).
	 */
	public static boolean isMultiSession() {
		return Boolean.parseBoolean(getInstance().getProperty("multi.session", "false"));
	}

	public DeviceSettings getDeviceSettings() {
		return new DeviceSettings(this);
	}

	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	public synchronized String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public String get(String key) {
		return getProperty(key);
	}

	/**
	 * Sets a value and saves the file; a null value removes the key.
	 */
	public synchronized void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		save();
	}

	public void set(String key, String value) {
		setProperty(key, value);
	}

	private void save() {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to write " + file, e);
		}
	}
}
