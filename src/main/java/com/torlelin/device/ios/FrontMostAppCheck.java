package com.torlelin.device.ios;

import java.util.HashMap;

import org.apache.log4j.Logger;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosAutomationService;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;

class FrontMostAppCheck {

	private static final Logger log = Logger.getLogger(FrontMostAppCheck.class);

	/**
	 * Has the device's agent launch the application, then checks that it is in front. Any failure gives
	 * false.
	 */
	static boolean launchApp(DeviceInfo device, String bundleId) {
		String[] s = device.getAgentAddress().split(":");
		IosAutomationService automation = null;
		IosDevicesService devices = null;
		try {
			automation = AgentManagementClientFactory.createIosAutomationService(s[0], Integer.parseInt(s[1]), 60000,
					device.isAgentSecured());
			devices = AgentManagementClientFactory.createIosService(s[0], Integer.parseInt(s[1]), 60000,
					device.isAgentSecured());
			automation.launch(device.getSerialNumber(), bundleId, 10, new HashMap<>(), false, true);
			return bundleId.equals(devices.getCurrentFrontMostApp(device.getSerialNumber()));
		} catch (Exception e) {
			log.warn("Could not launch " + bundleId + " on " + device, e);
			return false;
		} finally {
			AgentManagementClientFactory.closeClient(automation);
			AgentManagementClientFactory.closeClient(devices);
		}
	}
}
