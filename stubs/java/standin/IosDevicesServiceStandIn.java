package standin;

import com.torlelin.cloudagent.api.IosDevicesService;

/**
 * Stand-in for the agent's IosDevicesService, over an iOS device stand-in's state.
 */
public class IosDevicesServiceStandIn implements IosDevicesService {

	private final IosDeviceStandIn device;

	public IosDevicesServiceStandIn(IosDeviceStandIn device) {
		this.device = device;
	}

	@Override
	public boolean isXCConnectionAvailable(String serial) {
		device.check(serial);
		return device.xcConnected;
	}

	@Override
	public void closeXCConnection(String serial) {
		device.check(serial);
		device.xcConnected = false;
	}

	@Override
	public void closeXCConnectionForcibly(String serial) {
		closeXCConnection(serial);
	}

	@Override
	public void verifyDeviceStable(String serial) {
		if (!isXCConnectionAvailable(serial)) {
			throw new IllegalStateException("The XC connection of " + serial + " is down");
		}
	}

	@Override
	public String getCurrentFrontMostApp(String serial) {
		device.check(serial);
		return device.frontApp;
	}

	@Override
	public boolean unlockDevice(String serial) {
		device.check(serial);
		device.locked = false;
		return true;
	}
}
