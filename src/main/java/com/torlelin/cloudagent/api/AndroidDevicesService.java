package com.torlelin.cloudagent.api;

import java.io.InputStream;

/**
 * The agent's service of its Android devices: the UiAutomator monitor and screen streams of a device,
 * either as streams of this client or over the two service ports (announce the serial, then start).
 */
public interface AndroidDevicesService {

	/** The agent's version, as "major.minor". */
	String getAgentVersion();

	/** A stream of serialized MonitorData of the device. */
	InputStream createMonitorsStream(String serialNumber);

	/** A stream of serialized ScreenData of the device. */
	InputStream createScreenStream(String serialNumber);

	int getUiautomatorMonitorServicePort();

	int getUiautomatorImagesServicePort();

	/** Starts sending MonitorData on the monitor port socket announced for the device. */
	void startUIAutomatorMonitorConnection(String serialNumber);

	/** Starts sending ScreenData on the images port socket announced for the device. */
	void startUIAutomatorScreenConnection(String serialNumber);
}
