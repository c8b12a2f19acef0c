package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerDevicesService;

/**
 * Stand-in for the cloud server's device listing: the devices it holds, each with its status, as they are
 * added to it. Register it on an AgentStandIn.
 */
public class CloudServerDevicesStandIn implements CloudServerDevicesService {

	private final List<CloudServerDeviceInfo> devices = new CopyOnWriteArrayList<>();

	public void add(CloudServerDeviceInfo device) {
		devices.add(device);
	}

	@Override
	public List<CloudServerDeviceInfo> getDevices() {
		return new ArrayList<>(devices);
	}
}
