package com.torlelin.device.ios.base;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Sends one command frame to the device's XC runner and reads the reply frame, connecting first when
 * the device has no open socket. The read waits a little longer than the caller does (the full timeout
 * plus the command's own), so that a missing reply ends in the caller's timeout.
 */
class CommandTask implements Callable<String> {

	private final XCAutomationDevice device;
	private final String command;
	private final long fullTimeout;
	private final long timeout;

	CommandTask(XCAutomationDevice device, String command, long fullTimeout, long timeout) {
		this.device = device;
		this.command = command;
		this.fullTimeout = fullTimeout;
		this.timeout = timeout;
	}

	@Override
	public String call() throws IOException {
		if (device.socket == null || device.socket.isClosed()) {
			device.connectSocket();
			if (device.socket == null || device.socket.isClosed()) {
				throw new IOException("No connection to the XC runner of " + device.deviceId);
			}
		}
		device.sendData(command);
		return device.readImage((int) (fullTimeout + timeout));
	}
}
