package standin;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AndroidDeviceUtils;

/**
 * Stand-in for the remote agent's AgentManagementService (register it on AgentStandIn): runAdbShell
 * runs the stand-in adb of this machine (stubs/bin/adb/adb.exe) with the given arguments.
 */
public class AgentManagementStandIn implements AgentManagementService {

	@Override
	public String runAdbShell(long timeout, String[] params) {
		return AndroidDeviceUtils.execAdb(AndroidDeviceUtils.getAdbPath(), null, timeout, params);
	}
}
