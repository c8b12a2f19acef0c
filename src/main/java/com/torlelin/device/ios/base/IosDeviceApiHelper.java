package com.torlelin.device.ios.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.torlelin.config.Settings;

/**
 * Files of the app dir that tune the XC commands: {@code ios/bundles.properties} (bundle id to dump
 * mode) and {@code ios/commands.js} (a script that may rewrite each command).
 */
public class IosDeviceApiHelper {

	private static final Logger log = Logger.getLogger(IosDeviceApiHelper.class);

	/** The bundle dump modes; empty when the file is missing. */
	public static Properties getBundleProperties() {
		Properties properties = new Properties();
		File file = file("bundles.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				log.warn("Could not read " + file, e);
			}
		}
		return properties;
	}

	/** The command script; null when the file is missing. */
	public static String getCommandScript() {
		File file = file("commands.js");
		try {
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			log.warn("Could not read " + file, e);
			return null;
		}
	}

	private static File file(String name) {
		return new File(new File(Settings.getApplicationBaseDir(), "ios"), name);
	}
}
