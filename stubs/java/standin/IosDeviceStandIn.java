package standin;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.FileUploadService;
import com.torlelin.cloudagent.api.IosAutomationService;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudserver.api.CloudServerService;
import com.torlelin.config.Settings;

/**
 * Stand-in for an iOS device and its XC runner's command set: the device's state (screen, orientation,
 * installed and front application, typed text, lock, pending alerts, launch counter, XC connection) and
 * each runner command's JSON reply, computed from that state and the command. serve() puts the device
 * behind an agent and cloud server stand-in (its services, and the agent's version) and an XC runner
 * stand-in on loopback, and points the settings of the app dir at them.
 */
public class IosDeviceStandIn implements AutoCloseable {

	public final String serial;
	public int width = 375;
	public int height = 667;
	public int orientation;
	public String frontApp = "com.apple.springboard";
	public final Set<String> apps = new HashSet<>(
			Arrays.asList("com.apple.springboard", "com.apple.Preferences", "com.apple.mobilesafari"));
	public String text = "";
	public boolean locked;
	public volatile boolean xcConnected;
	public int launchCounter;
	public int alertsPending;
	/** How many of the next commands the runner leaves unanswered. */
	public int stalls;
	public String agentVersion = "11.3";
	/** Every command the device got, from the runner or the agent. */
	public final List<JSONObject> received = new CopyOnWriteArrayList<>();

	private AgentStandIn agent;
	private XcRunnerStandIn runner;

	public IosDeviceStandIn(String serial) {
		this.serial = serial;
	}

	/** Starts the stand-ins of this device; gives the agent's address. */
	public String serve() throws IOException {
		runner = new XcRunnerStandIn(this);
		agent = new AgentStandIn().register(IosDevicesService.class, new IosDevicesServiceStandIn(this))
				.register(IosAutomationService.class, new IosAutomationServiceStandIn(this))
				.register(FileUploadService.class, new FileUploadStandIn())
				.register(CloudServerService.class, new CloudServerStandIn(this))
				.register(AndroidDevicesService.class, (AndroidDevicesService) Proxy.newProxyInstance(
						getClass().getClassLoader(), new Class<?>[] { AndroidDevicesService.class }, (p, m, a) -> {
							if (!m.getName().equals("getAgentVersion")) {
								throw new UnsupportedOperationException(m.getName());
							}
							return agentVersion;
						}));
		Settings.getInstance().setProperty("cloud.server.address", agent.getAddress());
		Settings.getInstance().setProperty("ios.usbmux.port", String.valueOf(runner.getPort()));
		return agent.getAddress();
	}

	/** The last command of that name. */
	public JSONObject last(String command) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getString("command").equals(command)) {
				return received.get(i);
			}
		}
		return null;
	}

	void check(String serialNumber) {
		if (!serial.equals(serialNumber)) {
			throw new IllegalArgumentException("No device " + serialNumber);
		}
	}

	/** Takes one stall, if any is left. */
	synchronized boolean stall() {
		return stalls > 0 && stalls-- > 0;
	}

	/** For the agent's services: the reply, or an exception with the failure's text. */
	JSONObject call(String serialNumber, JSONObject command) {
		check(serialNumber);
		JSONObject reply = handle(command);
		if (!"true".equals(reply.getString("status"))) {
			throw new IllegalStateException(reply.optString("error", reply.optString("warn",
					reply.optString("info", "Operation failed"))));
		}
		return reply;
	}

	/** The runner's reply to one command. */
	public synchronized JSONObject handle(JSONObject cmd) {
		received.add(cmd);
		String name = cmd.getString("command");
		JSONObject ok = new JSONObject().put("status", "true");
		if (!xcConnected) {
			return failure("error", "The XC connection is down");
		}
		switch (name) {
		case "pid":
			return ok.put("result", String.valueOf(ProcessHandle.current().pid()));
		case "version":
			return ok.put("result", "1.0");
		case "tap":
		case "repeated_click":
		case "drag":
			for (String key : new String[] { "point1", "point2" }) {
				JSONObject p = cmd.optJSONObject(key);
				if (p != null && (p.getInt("x") < 0 || p.getInt("y") < 0 || p.getInt("x") > width
						|| p.getInt("y") > height)) {
					return failure("warn", "Point (" + p.getInt("x") + "," + p.getInt("y") + ") is off the screen");
				}
			}
			return ok;
		case "type":
			text += cmd.getString("string");
			return ok;
		case "clear_text":
			if (text.isEmpty()) {
				return new JSONObject().put("status", "false");
			}
			text = "";
			return ok;
		case "home":
		case "double_home":
			frontApp = "com.apple.springboard";
			return ok;
		case "device_event":
			locked |= "power".equals(cmd.getString("button"));
			return ok;
		case "orientation":
			orientation = cmd.optInt("orientation", orientation);
			return ok.put("result", String.valueOf(orientation));
		case "get_screen_size":
			return ok.put("result_dict", new JSONObject().put("width", orientation == 1 ? height : width)
					.put("height", orientation == 1 ? width : height));
		case "dump":
		case "dump_node_based":
		case "handle_alerts":
			if (alertsPending > 0) {
				alertsPending--;
				return failure("info", "AlertHandled").put("result", "alert closed");
			}
			JSONObject options = new JSONObject(cmd.toMap());
			options.remove("command");
			return name.equals("handle_alerts") ? ok : ok.put("result_dict", new JSONObject().put("app", frontApp)
					.put("text", text).put("options", options));
		case "picker_values":
			return ok.put("result_dict", new JSONObject().put("result", Arrays.asList("1", "2", "3")));
		case "launch":
		case "kill_and_launch":
			String app = cmd.getString("bundleID");
			if (locked) {
				return failure("error", "Error Domain=FBSOpenApplicationErrorDomain Code=7 \"locked\"");
			}
			if (!apps.contains(app)) {
				return failure("error", "Error Domain=FBSOpenApplicationErrorDomain Code=4 \"" + app + " unknown\"");
			}
			frontApp = app;
			return ok.put("launchCounter", ++launchCounter);
		case "display_name":
			return ok.put("result", frontApp.substring(frontApp.lastIndexOf('.') + 1));
		case "local_ip":
			return ok.put("result", "127.0.0.1");
		case "get_lock_status":
			return ok.put("result", locked ? "locked" : "unlocked");
		case "get_device_time":
			return ok.put("result", Instant.now().toString());
		case "close_keyboard":
		case "clear_safari_cache":
		case "pinch_command":
		case "picker_set_value":
		case "picker_move_by_steps":
		case "set_image_quality":
		case "set_image_rate":
		case "set_image_scale_factor":
		case "set_alert_handling_rules":
		case "siri":
			return ok;
		default:
			return failure("error", "Unknown command " + name);
		}
	}

	private static JSONObject failure(String severity, String message) {
		return new JSONObject().put("status", "false").put(severity, message);
	}

	@Override
	public void close() throws IOException {
		agent.close();
		runner.close();
	}
}
