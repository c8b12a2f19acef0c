package com.torlelin.image.agent.iphone.iosbridge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import com.torlelin.config.Settings;

/**
 * Lists the iOS devices connected to the host with the libimobiledevice tools ({@code idevice_id -l},
 * {@code ideviceinfo -u <udid>}), taken from {@code <app dir>/bin/ios} when they are there, else from
 * the PATH.
 */
public class IosBridgeManager {

	private static final Logger log = Logger.getLogger(IosBridgeManager.class);

	private static final IosBridgeManager instance = new IosBridgeManager();

	public static IosBridgeManager getInstance() {
		return instance;
	}

	/**
	 * The connected devices; a device whose info can't be read is left out.
	 */
	public List<IosBridgeDevice> getDevices() {
		List<IosBridgeDevice> devices = new ArrayList<>();
		try {
			for (String udid : runHostTool("idevice_id", "-l").split("\\R")) {
				if (udid.trim().isEmpty()) {
					continue;
				}
				try {
					Map<String, String> info = new HashMap<>();
					for (String line : runHostTool("ideviceinfo", "-u", udid.trim()).split("\\R")) {
						int colon = line.indexOf(": ");
						if (colon > 0) {
							info.put(line.substring(0, colon), line.substring(colon + 2).trim());
						}
					}
					devices.add(new IosBridgeDevice(udid.trim(), info.get("DeviceName"), info.get("ProductVersion"),
							info.get("ProductType")));
				} catch (IOException e) {
					log.warn("Failed to read the info of iOS device " + udid, e);
				}
			}
		} catch (IOException e) {
			log.warn("Failed to list the iOS devices", e);
		}
		return devices;
	}

	/**
	 * Runs a host tool of the iOS bridge and gives its output; a non-zero exit is an IOException.
	 */
	public static String runHostTool(String tool, String... args) throws IOException {
		File local = new File(new File(Settings.getApplicationBaseDir(), "bin" + File.separator + "ios"), tool);
		List<String> command = new ArrayList<>();
		command.add(local.canExecute() ? local.getAbsolutePath() : tool);
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new IOException(tool + " failed: " + output);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(tool + " interrupted", e);
		}
		return output;
	}
}
