package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerService;

/**
 * Stand-in for the cloud server's CloudServerService, for an agent that holds an iOS device stand-in (or
 * none), listing the devices that are added to it with their statuses.
 */
public class CloudServerStandIn implements CloudServerService {

	private final IosDeviceStandIn device;
	private final List<CloudServerDeviceInfo> devices = new CopyOnWriteArrayList<>();

	public CloudServerStandIn(IosDeviceStandIn device) {
		this.device = device;
	}

	@Override
	public void makeSureIosDeviceInitialized(String serial) {
		device.check(serial);
		device.xcConnected = true;
	}

	public void add(CloudServerDeviceInfo info) {
		devices.add(info);
	}

	@Override
	public List<CloudServerDeviceInfo> getDevices() {
		return new ArrayList<>(devices);
	}
}
