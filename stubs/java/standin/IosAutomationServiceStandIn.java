package standin;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

import org.json.JSONObject;

import com.torlelin.cloudagent.api.IosAutomationService;

/**
 * Stand-in for the agent's IosAutomationService: each call becomes the XC runner command the agent would
 * send to an iOS device stand-in (the dump JSON's options go into it), and the reply its answer.
 */
public class IosAutomationServiceStandIn implements IosAutomationService {

	private final IosDeviceStandIn device;

	public IosAutomationServiceStandIn(IosDeviceStandIn device) {
		this.device = device;
	}

	private JSONObject run(String serial, String command, Object... pairs) {
		JSONObject cmd = new JSONObject().put("command", command);
		for (int i = 0; i < pairs.length; i += 2) {
			cmd.put((String) pairs[i], pairs[i + 1]);
		}
		return device.call(serial, cmd);
	}

	private JSONObject runWith(String dumpJson, String serial, String command, Object... pairs) {
		JSONObject cmd = new JSONObject(dumpJson);
		for (int i = 0; i < pairs.length; i += 2) {
			cmd.put((String) pairs[i], pairs[i + 1]);
		}
		return device.call(serial, cmd.put("command", command));
	}

	private static JSONObject point(int x, int y) {
		return new JSONObject().put("x", x).put("y", y);
	}

	private static String[] values(JSONObject reply) {
		return reply.getJSONObject("result_dict").getJSONArray("result").toList().toArray(new String[0]);
	}

	@Override
	public boolean launchPaltielAgain(String serial) {
		device.check(serial);
		device.xcConnected = true;
		return true;
	}

	@Override
	public String getVersion(String serial) {
		return run(serial, "version").getString("result");
	}

	@Override
	public void click(String serial, int x, int y, boolean longTap) {
		run(serial, "tap", "point1", point(x, y));
	}

	@Override
	public void repeatedClick(String serial, int x, int y, boolean addLocationOffset, int count, int frequency,
			int longTapEveryNClicks) {
		run(serial, "repeated_click", "point1", point(x, y), "numOfClicks", count);
	}

	@Override
	public void type(String serial, String text) {
		run(serial, "type", "string", text);
	}

	@Override
	public void clearText(String serial, Point elementCenter) {
		run(serial, "clear_text", "elementCenterX", elementCenter.x, "elementCenterY", elementCenter.y);
	}

	@Override
	public void closeKeyboard(String serial) {
		run(serial, "close_keyboard");
	}

	@Override
	public void toggleKeyboardConnection(String serial) {
		run(serial, "device_event", "button", "toggle_keyboard_connection");
	}

	@Override
	public void clearSafariCache(String serial) {
		run(serial, "clear_safari_cache");
	}

	@Override
	public String dump(String serial, String dumpJson) {
		return runWith(dumpJson, serial, "dump").getJSONObject("result_dict").toString();
	}

	@Override
	public void sendSwipe(String serial, int fromX, int fromY, int toX, int toY, long swipeTime, boolean extractText,
			int jaggedFactor) {
		run(serial, "drag", "point1", point(fromX, fromY), "point2", point(toX, toY), "duration", swipeTime);
	}

	@Override
	public void longClick(String serial, int x, int y, long duration) {
		run(serial, "drag", "point1", point(x, y), "point2", point(x, y), "duration", duration);
	}

	@Override
	public void changeOrientation(String serial, boolean landscape) {
		run(serial, "orientation", "orientation", landscape ? 1 : 0);
	}

	@Override
	public String getOrientation(String serial, boolean applicationOrientation) {
		return run(serial, "orientation").getString("result");
	}

	@Override
	public void pinch(String serial, Point from1, Point from2, Point to1, Point to2, long duration) {
		run(serial, "pinch_command", "duration", duration);
	}

	@Override
	public void select(String serial, String name, int x, int y, int w, int h, String subElementName,
			String automationType, boolean multiSelect, boolean extractText) {
		select(serial, name, x, y, w, h, subElementName, automationType, multiSelect, extractText, "{}");
	}

	@Override
	public void select(String serial, String name, int x, int y, int w, int h, String subElementName,
			String automationType, boolean multiSelect, boolean extractText, String dumpJson) {
		runWith(dumpJson, serial, "picker_set_value", "class", name, "targetValue", automationType);
	}

	@Override
	public void movePickerWheelBy(String serial, String name, int x, int y, int w, int h, String subElementName,
			int count, String automationType) {
		movePickerWheelBy(serial, name, x, y, w, h, subElementName, count, automationType, "{}");
	}

	@Override
	public void movePickerWheelBy(String serial, String name, int x, int y, int w, int h, String subElementName,
			int count, String automationType, String dumpJson) {
		runWith(dumpJson, serial, "picker_move_by_steps", "class", name, "steps", count);
	}

	@Override
	public String[] getPickerValues(String serial, String name, int x, int y, int w, int h, int maxValues) {
		return values(run(serial, "picker_values", "class", name));
	}

	@Override
	public String[] getPickerValues(String serial, String name, int x, int y, int w, int h, int maxValues,
			String dumpJson) {
		return values(runWith(dumpJson, serial, "picker_values", "class", name));
	}

	@Override
	public void setImageQuality(String serial, int quality) {
		run(serial, "set_image_quality", "image_quality", quality);
	}

	@Override
	public String getDeviceTime(String serial) {
		return run(serial, "get_device_time").getString("result");
	}

	@Override
	public void handleAllAlerts(String serial, Map<String, Object> options) {
		didHandleAllAlerts(serial, options, "{}");
	}

	@Override
	public boolean didHandleAllAlerts(String serial, Map<String, Object> options) {
		return didHandleAllAlerts(serial, options, "{}");
	}

	@Override
	public boolean didHandleAllAlerts(String serial, Map<String, Object> options, String dumpJson) {
		for (boolean handled = false;; handled = true) {
			try {
				runWith(dumpJson, serial, "handle_alerts");
				return handled;
			} catch (IllegalStateException e) {
				if (!"AlertHandled".equals(e.getMessage())) {
					throw e;
				}
			}
		}
	}

	@Override
	public void setAlertsHandlingRules(String serial, Map<String, Object> rules) {
		run(serial, "set_alert_handling_rules", "rules", rules);
	}

	@Override
	public void activateVoiceAssistance(String serial, String text) {
		run(serial, "siri", "text", text);
	}

	@Override
	public void setImageRate(String serial, int rate) {
		run(serial, "set_image_rate", "image_rate_key", rate);
	}

	@Override
	public void clickVolume(String serial, boolean up) {
		run(serial, "device_event", "button", up ? "volume_up" : "volume_down");
	}

	@Override
	public void clickPower(String serial) {
		run(serial, "device_event", "button", "power");
	}

	@Override
	public Dimension getScreenSize(String serial) {
		JSONObject size = run(serial, "get_screen_size").getJSONObject("result_dict");
		return new Dimension(size.getInt("width"), size.getInt("height"));
	}

	@Override
	public void launch(String serial, String bundleId, long timeoutSeconds, Map<String, Object> options,
			boolean relaunch, boolean firstAttempt) {
		run(serial, relaunch ? "kill_and_launch" : "launch", "bundleID", bundleId, "timeout", timeoutSeconds);
	}

	@Override
	public String getFrontMostAppDisplayName(String serial) {
		return run(serial, "display_name").getString("result");
	}

	@Override
	public void setImageScaleFactor(String serial, int factor) {
		run(serial, "set_image_scale_factor", "image_scale_factor_key", factor);
	}

	@Override
	public void performGesture(String serial, String gesture, int duration) {
		device.call(serial, new JSONObject(gesture));
	}

	@Override
	public void home(String serial) {
		run(serial, "home");
	}

	@Override
	public void doubleHome(String serial) {
		run(serial, "double_home");
	}

	@Override
	public String getLocalWiFiAddress(String serial) {
		return run(serial, "local_ip").getString("result");
	}

	@Override
	public String getDeviceLockStatus(String serial) {
		return run(serial, "get_lock_status").getString("result");
	}
}
