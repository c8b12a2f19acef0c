package com.torlelin.device.android;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;

import java.util.concurrent.TimeUnit;

/**
 * An Android device that adb reaches, seen through its ddmlib IDevice.
 */
public class AndroidDevice {

	private final IDevice device;

	public AndroidDevice(IDevice device) {
		this.device = device;
	}

	public IDevice getIDevice() {
		return device;
	}

	public String getSerialNumber() {
		return device.getSerialNumber();
	}

	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmulator() {
		return device.isEmulator();
	}

	public void pushFile(String local, String remote) throws Exception {
		device.pushFile(local, remote);
	}

	public void pullFile(String remote, String local) throws Exception {
		device.pullFile(remote, local);
	}

	/**
	 * The property as the device reported it when adb listed it; null when it has not.
	 */
	public String getProperty(String name) {
		return device.getProperty(name);
	}

	/**
	 * Asks the device for the property now.
	 */
	public String getSystemProperty(String name) throws Exception {
		return device.getSystemProperty(name).get();
	}

	/**
	 * Runs the command in the device's shell and returns what it printed; timeout (ms) bounds the
	 * wait for output.
	 */
	public String execShell(String command, long timeout) throws Exception {
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		device.executeShellCommand(command, receiver, timeout, TimeUnit.MILLISECONDS);
		return receiver.getOutput();
	}
}
