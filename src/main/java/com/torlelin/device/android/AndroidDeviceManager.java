/*
 * Keeps the online Android devices by serial number, updated from the bridge's connect, disconnect
 * and change callbacks; getDevices hands out a copy taken at the call.
 */
package com.torlelin.device.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.android.ddmlib.AndroidDebugBridge.IDeviceChangeListener;
import com.android.ddmlib.IDevice;

/**
 * The Android devices connected to the host, as ddmlib's bridge reports them.
 */
public class AndroidDeviceManager implements IDeviceChangeListener {

	private final Map<String, AndroidDevice> devices = new ConcurrentHashMap<>();

	public List<AndroidDevice> getDevices() {
		// A copy, so callers can iterate while callbacks go on changing the map.
		return new ArrayList<>(devices.values());
	}

	@Override
	public void deviceConnected(IDevice device) {
		if (device.isOnline()) {
			devices.put(device.getSerialNumber(), new AndroidDevice(device));
		}
	}

	@Override
	public void deviceDisconnected(IDevice device) {
		devices.remove(device.getSerialNumber());
	}

	@Override
	public void deviceChanged(IDevice device, int changeMask) {
		// A state change to not online drops the device; any other change adds it when absent, so
		// a device connected while offline is listed once it changes again.
		if ((changeMask & IDevice.CHANGE_STATE) != 0 && !device.isOnline()) {
			devices.remove(device.getSerialNumber());
		} else {
			devices.putIfAbsent(device.getSerialNumber(), new AndroidDevice(device));
		}
	}
}
