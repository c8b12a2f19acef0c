package standin;

import com.torlelin.cloudserver.api.CloudServerService;

/**
 * Stand-in for the cloud server's CloudServerService, for an agent that holds an iOS device stand-in.
 */
public class CloudServerStandIn implements CloudServerService {

	private final IosDeviceStandIn device;

	public CloudServerStandIn(IosDeviceStandIn device) {
		this.device = device;
	}

	@Override
	public void makeSureIosDeviceInitialized(String serial) {
		device.check(serial);
		device.xcConnected = true;
	}
}
