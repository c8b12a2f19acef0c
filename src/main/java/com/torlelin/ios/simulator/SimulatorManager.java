/*
 * Runs simctl through the host-tool runner, parses its JSON and flattens the per-runtime device
 * arrays into one list. Each simulator is tagged with a version derived from its runtime key, and
 * findSimulator reruns the whole listing on each call.
 */
package com.torlelin.ios.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torlelin.image.agent.iphone.iosbridge.IosBridgeManager;

/**
 * The host's iOS simulators, from {@code xcrun simctl list devices -j}.
 */
public class SimulatorManager {

	private static final String RUNTIME_PREFIX = "com.apple.CoreSimulator.SimRuntime.";

	public List<SimulatorInfo> getSimulators() throws IOException {
		// A non-zero exit of xcrun becomes an IOException from the runner; the output must be a
		// JSON object with a devices key, or getJSONObject throws.
		JSONObject runtimes = new JSONObject(IosBridgeManager.runHostTool("xcrun", "simctl", "list", "devices", "-j"))
				.getJSONObject("devices");
		List<SimulatorInfo> simulators = new ArrayList<>();
		for (String runtime : runtimes.keySet()) {
			// "com.apple.CoreSimulator.SimRuntime.iOS-17-0" is iOS 17.0
			String version = runtime.replace(RUNTIME_PREFIX, "").replaceFirst("^[A-Za-z]+-", "").replace('-', '.');
			JSONArray devices = runtimes.getJSONArray(runtime);
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				// udid, name and state are required, so an entry lacking one throws and aborts the
				// whole listing; a missing deviceTypeIdentifier becomes an empty string.
				simulators.add(new SimulatorInfo(device.getString("udid"), device.getString("name"),
						device.optString("deviceTypeIdentifier"), device.getString("state"), version));
			}
		}
		return simulators;
	}

	/**
	 * The simulator with the given udid (any case), or null.
	 */
	public SimulatorInfo findSimulator(String serialNumber) throws IOException {
		// Lists afresh on each call and gives the first match.
		return getSimulators().stream().filter(s -> s.getSerialNumber().equalsIgnoreCase(serialNumber)).findFirst()
				.orElse(null);
	}
}
