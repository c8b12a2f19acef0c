package com.torlelin.device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.tuple.Pair;

import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.ios.simulator.SimulatorManager;

/**
 * The devices added to the agent (managed devices), the Windows Phone devices and the simulators.
 */
public class DeviceManager {

	private static final DeviceManager instance = new DeviceManager();

	private final List<ManagedDevice> devices = new CopyOnWriteArrayList<>();
	// Windows Phone devices are found on Windows hosts only; none are listed here.
	private final List<WindowsPhoneDevice> windowsPhoneDevices = new CopyOnWriteArrayList<>();
	private final SimulatorManager simulatorManager = new SimulatorManager();

	public static DeviceManager getInstance() {
		return instance;
	}

	public List<ManagedDevice> getDevices() {
		return devices;
	}

	public void addDevice(ManagedDevice device) {
		devices.add(device);
	}

	public List<WindowsPhoneDevice> getWindowsPhoneDevices() {
		return windowsPhoneDevices;
	}

	public SimulatorManager getSimulatorManager() {
		return simulatorManager;
	}

	/**
	 * Simulators are supported where the simulator listing answers; the right side says why not.
	 */
	public Pair<Boolean, String> getSimulatorSupport() {
		try {
			simulatorManager.getSimulators();
			return Pair.of(true, "");
		} catch (Exception e) {
			return Pair.of(false, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * A managed iOS device whose serial is one of the host's simulators.
	 */
	public static boolean isSimulator(ManagedDevice device) {
		try {
			return "ios".equalsIgnoreCase(device.getDeviceInfo().getOs())
					&& instance.simulatorManager.findSimulator(device.getDeviceInfo().getSerialNumber()) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
