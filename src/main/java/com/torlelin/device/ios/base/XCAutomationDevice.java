/*
 * Sends JSON commands to a device-side XC automation runner to drive an iOS device: taps, drags,
 * typing, pickers, alerts, app launches and screen dumps. Each public action builds a JSON string
 * and passes it to sendCommand. sendCommand may rewrite the command through a JavaScript hook,
 * widens the timeout, drops the command when the device is not alive, and serializes sends under
 * commandLock. It then calls sendAndAwait, which runs a CommandTask on TaskExecutor and turns the
 * reply's status fields into exceptions. Timeouts reinitialize the connection and retry once,
 * while repeated failures close it or raise DeviceNeedsRecoveryException. Subclasses supply the
 * transport and lifecycle, and init must run before commands succeed.
 */
package com.torlelin.device.ios.base;

import com.torlelin.config.Settings;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.IosDeviceRegistry;
import com.torlelin.device.ios.IosDeviceTypes;
import com.torlelin.device.ios.support.IosDeviceSupport;
import com.torlelin.device.ios.usbmux.UsbmuxConnector;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LaunchFailedOnLockedDeviceException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.OperationSucceedWithInfoException;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.iphone.CodeSignatureException;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.ValueUtils;
import com.torlelin.utils.VersionUtils;
import com.torlelin.utils.executor.TaskExecutor;
import com.torlelin.utils.script.ScriptRunner;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public abstract class XCAutomationDevice implements IosDeviceApi {

	protected static final Logger _log = Logger.getLogger(XCAutomationDevice.class);

	/**
	 * Starting value of commandIndex. Indexes are taken with incrementAndGet, so the first command
	 * sent after construction carries index 2.
	 */
	private static final int initialCommandIndex = 1;

	/**
	 * Read once from a system property when the class loads, defaulting to false. isPalxEnabled
	 * uses it only when the device settings give no value.
	 */
	public static final boolean connectToPalx = Boolean
			.parseBoolean(System.getProperty("connect.to.palx", "false"));

	/**
	 * Sent under dumpAttributesExcludeKey by addExcludedAttributes. The array holds a single
	 * attribute id.
	 */
	public static final int[] excludedAttributes = { 2025  };
	public static final String dumpAttributesExcludeKey = "dump.attributes.exclude";

	public String deviceId;
	/**
	 * Guarded by stateLock. It is read only through isAlive and written only through setAlive.
	 */
	private boolean alive = false;

	/**
	 * Fair read-write lock. reinitialize holds the write lock across close and init. Because the
	 * lock is reentrant, the setAlive and isAlive calls made inside init do not deadlock.
	 */
	protected ReadWriteLock stateLock = new ReentrantReadWriteLock(true);
	/**
	 * -1 means no saved index. reinitialize passes any value above -1 back through setSavedIndex.
	 */
	protected int savedIndex = -1;
	/**
	 * Set by connectSocket. readImage, readImageSize and sendData return early while it is null or
	 * closed.
	 */
	protected Socket socket = null;
	/**
	 * Bundle that runLastFrontMostApp relaunches. It starts as the springboard bundle id.
	 */
	protected String frontMostAppBundleId = "com.apple.springboard";

	protected UsbmuxConnector usbmuxConnector;
	protected final DeviceInfo device;
	/**
	 * Milliseconds. connectSocket applies it as the socket read timeout, and sendAndAwait adds it
	 * to every command timeout.
	 */
	protected int socketTimeout = 20 * 1000;

	/**
	 * Reply of the latest command after unwrapping. sendAndAwait sets it to null before each wait,
	 * so a failed wait leaves it null.
	 */
	protected String lastResult = null;
	/**
	 * Fair lock held around every sendAndAwait call, so only one command is in flight at a time.
	 */
	protected Lock commandLock = new ReentrantLock(true);
	/**
	 * Updated only when sendCommand finishes its loop without throwing or returning early.
	 */
	protected long lastCommandTime = System.currentTimeMillis();
	/**
	 * Cleared by reinitialize. After a timeout, sendCommand throws instead of retrying if this is
	 * still true once reinitialize returns.
	 */
	protected volatile boolean closed = false;
	protected AtomicInteger commandIndex = new AtomicInteger(initialCommandIndex);
	/**
	 * Keyed by the command name, or by the whole command text when it does not parse.
	 * recordCommand resets a key to 0 on success. All access synchronizes on the map itself.
	 */
	protected final Map<String, Integer> failureCounts = new HashMap<>();
	/**
	 * When true, getDump always asks the runner to escape attributes, regardless of the setting.
	 */
	private boolean escapeAttributes = false;

	/**
	 * Re-read on every applyCustomDumpOptions call. It is used only while customDumpOptions is
	 * disabled.
	 */
	DumpSettings defaultDumpOptions = new DumpSettings();
	/**
	 * Filled by setDumpParameters. When enabled, it takes priority over defaultDumpOptions.
	 */
	DumpSettings customDumpOptions = new DumpSettings();

	/**
	 * Maps bundle ids to a marker value. getDump switches dump behaviour only when the value
	 * equals the node-based key string.
	 */
	private static Properties properties = IosDeviceApiHelper.getBundleProperties();
	private String currentApp = null;
	protected String iosVersion = null;
	/**
	 * Set in init from iosVersion, so it stays false until init runs.
	 */
	boolean ios103Plus = false;
	/**
	 * On iOS 11.0 or later, dumps of these bundles get the excluded-attribute list when no custom
	 * options apply.
	 */
	private static final Set<String> specialBundleIds;

	/**
	 * Prepended to the two keys below to form the settings name. The bare key is used as the JSON
	 * field name.
	 */
	private static final String prefix = "ios.";
    private static final String waitAccessibilityIdleTimeoutKey = "wait.for.accessibility.idle.timeout";
    private static final String waitAccessibilityIdleDurationKey = "wait.for.accessibility.idle.duration";

	public static String testRunnerBundleId = "com.apple.test.PaltielX-Runner";
	public static final String safariWebviewIncludeKey = "safari.webview.include";

	/**
	 * Holds the DeviceMonitor started by the most recent init.
	 */
	protected AtomicReference<Thread> monitorThread = new AtomicReference<>();


	@Override
	public String getDeviceSerialNumber() {
		return deviceId;
	}

	/**
	 * Fixed at construction from the device's product type.
	 */
	private final double iosType;

	@Override
	public double getIosType() {
		return iosType;
	}

	public void setCurrentApp(String currentApp) {
		this.currentApp = currentApp;
	}

	public String getCurrentApp() {
		return currentApp;
	}

	@Override
	public boolean isAlive() {
		// The read lock makes this wait while reinitialize holds the write lock, so a caller never
		// sees alive mid-reconnect.
		stateLock.readLock().lock();
		try {
			return alive;
		} finally {
			stateLock.readLock().unlock();
		}
	}

	public void setAlive(boolean alive) {
		stateLock.writeLock().lock();
		try {
			this.alive = alive;
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	static {
		// Filled once, when the class loads.
		specialBundleIds = new HashSet<>();
		specialBundleIds.add("com.apple.Preferences");
		specialBundleIds.add("com.apple.springboard");
	}

	/**
	 * Copies identity and OS version from the DeviceInfo. No connection is made here; commands are
	 * dropped until the device is marked alive.
	 */
	public XCAutomationDevice(DeviceInfo device) {
		this.device = device;
		deviceId = device.getSerialNumber();
		iosVersion = device.getOsVersion();
		iosType = toIosTypeValue(IosDeviceTypes.getIosType(device.getProductType()));
	}

	@Override
	public String getVersion() {
		// Returns the runner's reply, or null when the device is not alive.
		return sendCommand("{\"command\":\"version\"}", 1000);
	}

	@Override
	public abstract void close();

	@Override
	public void click(int x, int y, boolean down) {
		// Converts from screen pixels before sending. The down flag does not change the command.
		Point point = convertPoint(x, y);
		_log.debug(String.format("iOS XCAutomation click (%d, %d)", x, y));
		sendCommand(String.format("{\"command\":\"tap\",\"point1\":{\"x\":%d,\"y\":%d}}", point.x, point.y), 1000);
	}

	@Override
	public void multiClick(int x, int y, boolean down, int numOfClicks, int downTime, int timeBetweenClicks) {
		Point point = convertPoint(x, y);

		// Timeout is 1 s plus the total click time. For example, 3 clicks with downTime 100 and
		// timeBetweenClicks 200 give 1000 + 3 × 300 = 1900 ms.
		int actualTimeForReapeatedClick = 1000 + numOfClicks * (downTime + timeBetweenClicks);

		_log.debug(String.format("iOS XCAutomation genericMultiClick (%d, %d)", x, y));
		sendCommand(String.format(
				"{\"command\":\"repeated_click\",\"point1\":{\"x\":%d,\"y\":%d},\"numOfClicks\":%d,\"downTime\":%d,\"timeBetweenClicks\":%d}",
				point.x, point.y, numOfClicks, downTime, timeBetweenClicks), actualTimeForReapeatedClick);
	}

	@Override
	public void type(String str) {
		_log.debug(String.format("iOS XCAutomation type (%s)", str));
		// escapeJson keeps quotes and backslashes in the text from breaking the JSON string
		// literal.
		sendCommand(
				String.format("{\"command\":\"type\",\"string\":\"%s\"}", StringEscapeUtils.escapeJson(str)),
						2000);
	}

	@Override
	public void clearText(Point elementCenter) {
		_log.debug(String.format("iOS XCAutomation clear text from focused field"));
		// The center is sent as given, without convertPoint.
		sendCommand(String.format("{\"command\":\"clear_text\",\"elementCenterX\":%d,\"elementCenterY\":%d}",
				elementCenter.x, elementCenter.y), 2000);
	}

	@Override
	public void closeKeyboard() {
		_log.debug("iOS XCAutomation close keyboard");
		sendCommand("{\"command\":\"close_keyboard\"}", 10000);
	}

    @Override
    public void toggleKeyboardConnection() {
        _log.debug("iOS XCAutomation close keyboard");
        sendCommand("{\"command\":\"device_event\",\"button\":\"toggle_keyboard_connection\"}", 2000);
    }

    @Override
    public void clearSafariCache() {
        _log.debug("iOS XCAutomation clear Safari cache");
        sendCommand("{\"command\":\"clear_safari_cache\"}", 50 * 1000);
    }

	@Override
	public String evaluateScript(String orientation) {
		// Only this one script text is recognised. The runner's orientation 1, bare or wrapped as
		// JSON, maps to "3", and 0 maps to "1". Every other reply and script gives "N/A".
		if ("UIATarget.localTarget().deviceOrientation();".equals(orientation)) {
			String orientationCurrent = sendCommand("{\"command\":\"orientation\"}", 1000);
			if ("{\"orientation\":1}".equals(orientationCurrent) || "1".equals(orientationCurrent))
				return "3";
			if ("{\"orientation\":0}".equals(orientationCurrent) || "0".equals(orientationCurrent))
				return "1";
		}
		return "N/A";
	}

	@Override
	public String getDump(DumpOptions opts) {
		JSONObject json = new JSONObject();
		json.put("command", "dump");
		// Refreshes currentApp from the foreground bundle. The value is also read later by
		// addXcElementTypeOption and by the JavaScript hook in sendCommand.
		currentApp = getForegroundBundleId();
		// When custom or default dump options apply, only the escape flag can be added. The
		// bundle-specific rules below are then skipped.
		if (applyCustomDumpOptions(json)) {
			if (escapeAttributes || "true".equalsIgnoreCase(
					Settings.getInstance().getProperty("ios.non-instrumented.dump.escape.attributes"))) {
				json.put("escape_attributes", true);
			}

		} else if (escapeAttributes || "true".equalsIgnoreCase(
				Settings.getInstance().getProperty("ios.non-instrumented.dump.escape.attributes"))) {
			json.put("escape_attributes", true);
		} else if (StringUtils.isNotEmpty(currentApp)) {
			// mobilesafari on iOS 11.0 or later gets its dump depth limited to 10.
			if ("com.apple.mobilesafari".equalsIgnoreCase(currentApp) && VersionUtils.isAtLeast(iosVersion, "11.0")) {
				json.put("maxDepth", 10);
			} else if (VersionUtils.isAtLeast(iosVersion, "11.0") && specialBundleIds.contains(currentApp)) {
				addExcludedAttributes(json);
			} else {
				// Only a bundle mapped to the node-based marker changes the dump. On 10.3 or
				// later, mobilesafari gets DumpSettings defaults; below 10.3, any such bundle
				// switches to dump_node_based.
				String bundleValue = properties.getProperty(currentApp);
				if (bundleValue != null && bundleValue
						.equals("ios.non-instrumented.dump.node-based.bundle")) {
					if ("com.apple.mobilesafari".equalsIgnoreCase(currentApp) && VersionUtils.isAtLeast(iosVersion, "11.0"))
						json.put("maxDepth", 10);
					else if ("com.apple.mobilesafari".equalsIgnoreCase(currentApp) && ios103Plus) {
						DumpSettings.getDefault()
								.applyTo(json);
					} else if (!ios103Plus)
						json.put("command", "dump_node_based");
				}
			}
		}
		// On 11.0 or later, the excluded attributes are added unless the caller's options mention
		// isVisible. Putting the same key twice just overwrites it with the same array.
		if (VersionUtils.isAtLeast(iosVersion, "11.0") && !opts.containsIsVisible()) {
			addExcludedAttributes(json);
		}
		// Caller options are added after the rules above, so they overwrite any key those rules
		// set.
		addDumpOptions(opts, json);
		addXcElementTypeOption(json, opts);
		addInterestingAttributes(opts, json);
        addAccessibilityWaits(json);
		String command = json.toString();
		// An AlertHandled info reply means an alert was dismissed. The dump is retried after 2 s,
		// up to three sends in all. On the third AlertHandled, the result carried by the exception
		// is returned.
		try {
			int times = 0;
			while (true) {
				try {
					return sendCommand(command, 30000);
				} catch (OperationSucceedWithInfoException oswie) {
					if (oswie.getMessage().equals("AlertHandled")) {
						if (times >= 2) {
							return oswie.operationResult.toString();
						}
						ThreadUtils.sleep(2000);
						times++;
						continue;
					}
					throw oswie;
				}
			}
		} catch (DeviceNeedsRecoveryException e) {
			_log.error("Failed to get dump from XCT (PaltielX)", e);
			throw e;
		} catch (InternalException e) {
			_log.error("Failed to get dump from XCT (PaltielX), retry.", e);
			return sendCommand(command, 30000);
		}
	}

	private static void addExcludedAttributes(JSONObject json) {
        // The key is the settings name itself, reused as the JSON field.
        json.put(dumpAttributesExcludeKey, excludedAttributes);
	}

    private void addAccessibilityWaits(JSONObject json) {
        // The setting is in milliseconds and is sent as seconds, so 1500 becomes 1.5. A
        // non-integer setting makes parseInt throw out of getDump. A value of 0 or less adds
        // nothing.
        int timeout = Integer
                .parseInt(Settings.getInstance().getProperty(prefix + waitAccessibilityIdleTimeoutKey, "0"));
        if (timeout > 0) {
            json.put(waitAccessibilityIdleTimeoutKey, timeout / ((float) 1000));
            _log.debug("got " + waitAccessibilityIdleTimeoutKey + " : " + timeout);
        }
        int duration = Integer
                .parseInt(Settings.getInstance().getProperty(prefix + waitAccessibilityIdleDurationKey, "0"));
        if (duration > 0) {
            json.put(waitAccessibilityIdleDurationKey, duration / ((float) 1000));
            _log.debug("got " + waitAccessibilityIdleDurationKey + " : " + duration);
        }
    }

	private void addDumpOptions(DumpOptions opts, JSONObject json) {
		try {
			// Keys listed in DumpSettings.getIntegerKeys are forced to int. Any failure, including
			// a non-numeric value, is logged, and the remaining keys are skipped.
			JSONObject propsJson = opts.getOptionAsJson();
			Iterator iter = propsJson.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (DumpSettings.getIntegerKeys().contains(key)) {
					json.put(key, propsJson.getInt(key));
				} else
					json.put(key, propsJson.get(key));
			}
		} catch (Exception e) {
			_log.warn("Failed to add dump properties to command", e);
		}
	}

	private void addXcElementTypeOption(JSONObject json, DumpOptions opts) {
		// Precedence is the caller's explicit choice, then false for mobilesafari, then the
		// setting with a default of true. Only a false result is written, as the string "false".
		boolean include;
		if (opts.isIncludeXCElementType() != null) {
			include = opts.isIncludeXCElementType();
		} else if ("com.apple.mobilesafari".equalsIgnoreCase(currentApp)) {
			include = false;
		} else {
			include = Boolean.parseBoolean(Settings.getInstance()
					.getProperty("xcelement.type.include", "true"));
		}
		if (!include) {
			try {
				json.put("xcelement.type.include", "false");
			} catch (Exception e) {
				_log.warn("Failed to add dump properties to command", e);
			}
		}
	}

	private void addInterestingAttributes(DumpOptions opts, JSONObject json) {
		String[] interestingAttributes = opts.getInterestingAttributes();
		// An empty or null array adds nothing, so the runner uses its own attribute set.
		if (!ArrayUtils.isEmpty(interestingAttributes)) {
			try {
				json.put("dump.attributes", interestingAttributes);
			} catch (Exception e) {
				_log.warn("Failed to add specific dump attributes to command", e);
			}
		}
	}

	@Override
	public void swipe(int fromX, int fromY, int toX, int toY, long millis, boolean useHALForDrags,
			int wdaDownTime) {
		// Clamped before the zero-length check, so a tap-like swipe becomes a long click of at
		// least 50 ms.
		if (millis < 50) { // We should not allow very fast swipes
			millis = 50;
		}

		// On 11.0 or later, the end point is kept at least 20 pixels from the top. This is applied
		// to raw pixels before conversion.
		if (VersionUtils.isAtLeast(iosVersion, "11.0") && toY < 20) {
			toY = 20;
		}

		// Equal start and end points make this a long click at that point.
		if (fromX == toX && fromY == toY) {
			longClick(fromX, fromY, millis);
			return;
		}

		Point from = convertPoint(fromX, fromY);
		Point to = convertPoint(toX, toY);

		// The duration is capped at 10 s, so the timeout below never exceeds 12 s plus any down
		// time.
		millis = Math.min(millis, 10000);

        _log.debug(String.format("iOS XCAutomation swipe (%d, %d) -> (%d,%d) %d", fromX, fromY, toX, toY, millis));
		// A positive down time is sent and also added to the timeout. For example, millis 500 and
		// wdaDownTime 300 give a timeout of 500 + 300 + 2000 = 2800 ms.
		if (wdaDownTime > 0) {
			sendCommand(String.format(
					"{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":"
							+ millis + ",\"down_time_before_drag\":" + wdaDownTime + "}",
					from.x, from.y, to.x, to.y), millis + wdaDownTime + 2000);
		} else {
			sendCommand(String.format(
					"{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":"
							+ millis + "}",
					from.x, from.y, to.x, to.y), millis + 2000);
		}
	}

	@Override
	public void longClick(int x, int y, long millis) {
		// A long press is sent as a drag of one point in each axis, held for the duration.
		Point point = convertPoint(x, y);

		// Capped at 40 s, and the timeout allows 2 s beyond the press.
		millis = Math.min(millis, 40000);

		_log.debug(String.format("iOS XCAutomation long click (%d, %d) %d millis", x, y, millis));
		long runTime = System.currentTimeMillis();
		sendCommand(String.format(
				"{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":"
						+ millis + "}",
				point.x, point.y, point.x + 1, point.y + 1), millis + 2000);
		// Sleeps away any time the runner did not spend, so the call lasts at least millis. For
		// example, millis 3000 with a reply after 1200 ms sleeps 1800 ms.
		runTime = System.currentTimeMillis() - runTime;
		if (millis - runTime > 0) {
			ThreadUtils.sleep(millis - runTime);
		}
	}

	@Override
	public void setOrientation(boolean up) {
		// up sends 0 and down sends 1, the same values evaluateScript reads back.
		int orientation = !up ? 1 : 0;
		_log.debug("iOS XCAutomation change orientation " + orientation);
		sendCommand(String.format("{\"command\":\"orientation\",\"orientation\":%d}", orientation), 2000);
	}

	public void resetOrientation() {
		sendCommand(
				"{\"command\":\"orientation\",\"application_orientation\":\"application_orientation\",\"correct_orientation\":\"correct_orientation\"}",
				2000);
	}

	@Override
	public String getOrientation(boolean getApplicationOrientation) {
		if (getApplicationOrientation)
			return sendCommand("{\"command\":\"orientation\",\"application_orientation\":\"application_orientation\"}",
					2000);
		else
			return sendCommand("{\"command\":\"orientation\"}", 2000);
	}


	@Override
	public void pinch(Point point1, Point point2, Point point3, Point point4,
			long millis) {
		// Pinches shorter than 1 s are stretched to 1 s.
		if (millis < 1000) {
			millis = 1000;
		}
		// When all four points coincide, a single tap at that point is sent instead.
		if (point1.x == point2.x && point1.y == point2.y && point3.x == point4.x && point3.y == point4.y
				&& point1.x == point3.x && point2.y == point4.y) {
			click(point1.x, point1.y, true);
			return;
		}

		Point from1 = convertPoint(point1.x, point1.y);
		Point to1 = convertPoint(point2.x, point2.y);
		Point from2 = convertPoint(point3.x, point3.y);
		Point to2 = convertPoint(point4.x, point4.y);

		// Capped at 10 s after conversion, so the timeout stays at most 12 s.
		millis = Math.min(millis, 10000);

		_log.debug(String.format("simulating pinch from (%d,%d)-->(%d,%d) and from (%d,%d)-->(%d,%d)", from1.x,
				from1.y, to1.x, to1.y, from2.x, from2.y, to2.x, to2.y));

		String command = "\"command\":\"pinch_command\"";
		String pinch1 = String.format("\"pair1_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}", from1.x,
				from1.y, to1.x, to1.y);
		String pinch2 = String.format("\"pair2_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}", from2.x,
				from2.y, to2.x, to2.y);
		sendCommand(String.format("{" + command + "," + pinch1 + "," + pinch2 + ",\"duration\":%d}", millis),
				millis + 2000);
	}

	protected void setSavedIndex(int savedIndex) {
		this.savedIndex = savedIndex;
	}

	@Override
	public void setPickerValue(String eClass, int x, int y, int width, int height, String slot, String slotName, boolean selectByValue,
			boolean autoFormat, DumpOptions dumpOptions) {
		JSONObject json = new JSONObject();
		// A slot that is not an integer becomes wheel 0.
		json.put("command", "picker_set_value")
				.put("x", x)
				.put("y", y)
				.put("width", width)
				.put("height", height)
				.put("wheel", ValueUtils.toInt(slot, 0))
				.put("class", eClass);
		// Selects by value text, or by index parsed from slotName, with 0 when slotName is not a
		// number.
		if (selectByValue) {
			json.put("targetValue", slotName);
		} else {
			json.put("target_index", ValueUtils.toInt(slotName, 0));
		}
		addDumpOptions(dumpOptions, json);
		// Custom or default dump options are applied after the caller's options here, so they win
		// on shared keys. getDump uses the opposite order.
		applyCustomDumpOptions(json);
		sendCommand(json.toString(), 10 * 1000);
	}

	@Override
	public void movePickerBySteps(String eClass, int x, int y, int width, int height, String slot, int offset, String direction, DumpOptions dumpOptions) {
		JSONObject json = new JSONObject();
		json.put("command", "picker_move_by_steps")
				.put("x", x)
				.put("y", y)
				.put("width", width)
				.put("height", height)
				.put("wheel", ValueUtils.toInt(slot, 0))
				.put("class", eClass)
				.put("steps", offset)
				.put("direction", "direction_" + direction);
		addDumpOptions(dumpOptions, json);
		applyCustomDumpOptions(json);
		sendCommand(json.toString(), 10 * 1000);
	}

	@Override
	public String[] getPickerValues(String eClass, int x, int y, int width, int height, int wheel, DumpOptions dumpOptions) {
		JSONObject json = new JSONObject();
		json.put("command", "picker_values");
		json.put("x", x);
		json.put("y", y);
		json.put("width", width);
		json.put("height", height);

		json.put("wheel", wheel);
		json.put("class", eClass);
		addDumpOptions(dumpOptions, json);
		applyCustomDumpOptions(json);
		// The reply must be JSON with a "result" array of strings. Any parse failure, including a
		// null reply when the device is not alive, returns null.
		String res = sendCommand(json.toString(), 5000);
		String[] values = null;
		try {
			JsonObject jsonResponse = new JsonParser().parse(res).getAsJsonObject();
			JsonElement result = jsonResponse.get("result");
			values = (new Gson()).fromJson(result, String[].class);
		} catch (Exception e) {
			_log.warn("Failed to parse data picker values, with message: " + e.getMessage(), e);
		}
		return values;
	}

	@Override
	public void setQuality(int quality) {
		_log.info("will set image quality to: " + quality);
		sendCommand(String.format("{\"command\":\"set_image_quality\",\"image_quality\":%d}", quality), 2000);
		// The scale factor is sent again after each quality change.
		applyScaleFactor();
	}

	@Override
	public String getDeviceTime() {
		String time = sendCommand("{\"command\":\"get_device_time\"}", 2000);
		_log.debug(String.format("device time for device id: %s  is: %s", deviceId, time));
		return time;
	}

	@Override
	public void closeAlerts(Map<String, Object> rules) {
		// The handled/not-handled result is discarded.
		handleAlerts(rules, DumpOptions.getDefaultInstance());
	}

	@Override
	public boolean handleAlerts(Map<String, Object> rules, DumpOptions dumpOptions) {
		JSONObject json = new JSONObject();
		json.put("command", "handle_alerts");
		if (MapUtils.isNotEmpty(rules)) {
			json.put("rules", rules);
			_log.debug("will close all alerts with rules: " + rules);
		} else {
			_log.debug("will close all alerts with default rules");
		}
		addDumpOptions(dumpOptions, json);
		applyCustomDumpOptions(json);
		// Returns false when the first send succeeds, and true once any AlertHandled reply was
		// seen. After three AlertHandled replies, returns true without sending again.
		int times = 0;
		while (true) {
			try {
				sendCommand(json.toString(), 30 * 1000);
				return (times > 0) ? true : false;
			} catch (OperationSucceedWithInfoException oswie) {
				if (oswie.getMessage().equals("AlertHandled")) {
					if (times >= 2) {
						return true;
					}
					ThreadUtils.sleep(2000);
					times++;
					continue;
				} else
					throw oswie;
			}
		}
	}

	@Override
	public void setAlertHandlingRules(Map<String, Object> rules) {
		// Only null falls back to the runner's default rules. An empty map is sent as {}.
		if (null != rules) {
			String rulesString = (new Gson()).toJson(rules);
			_log.debug("will close all alerts with rules: " + rules);
			sendCommand(String.format("{\"command\":\"set_alert_handling_rules\",\"rules\":%s}", rulesString),
					TimeUnit.SECONDS.toMillis(10));
		} else {
			_log.debug("will close all alerts with default rules");
			sendCommand(String.format("{\"command\":\"set_alert_handling_rules\"}"),
					TimeUnit.SECONDS.toMillis(10));
		}
	}

	@Override
	public void activateVoiceAssistance(String text) {
		_log.debug("will send siri text: " + text);
		// Below iOS 11.0, the interface default runs first; the siri command is sent on every
		// version.
		if (!VersionUtils.isAtLeast(iosVersion, "11.0"))
			IosDeviceApi.super.activateVoiceAssistance(text);
		sendCommand(String.format("{\"command\":\"siri\",\"text\":\"%s\"}", StringEscapeUtils.escapeJson(text)),
				TimeUnit.SECONDS.toMillis(10));
	}

	private String buildExtraArgs(Map<String, Object> args) {
		// Each entry becomes a leading comma plus "key":value, so the result can be appended after
		// an existing field. {"a":1} gives ,"a":1 and an empty map gives "".
		String extraArgs = "";
		Gson gson = new Gson();
		Iterator<Map.Entry<String, Object>> iter = args.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			extraArgs += ",\"" + StringEscapeUtils.escapeJson(entry.getKey()) + "\":" + gson.toJson(entry.getValue());
		}
		return extraArgs;
	}

	@Override
	public void setImageRate(long millis) {
		// On rate-limited devices, a rate of 0 or 30000 ms and above is ignored.
		if ((millis == 0 || 30000 <= millis) && IosDeviceSupport.isImageRateLimited(device)) {
			_log.warn("Ignoring setImageRate with rate of " + millis + " - value might cause socket timeouts.");
			return;
		}
		_log.info("will set image rate to: " + millis);
		sendCommand(String.format("{\"command\":\"set_image_rate\",\"image_rate_key\":%d}", millis), 2000);
	}

	private void sendDeviceButton(DeviceButton button, Long duration) {
		if (duration != null) {
			_log.debug("will click " + button + " for duration: " + duration);
			// The timeout allows duration seconds plus 3 s. For example, a duration of 2 waits
			// 5000 ms.
			sendCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\",\"duration\":%d}",
					button.toString(), duration), duration * 1000 + 3000);

		} else {
			_log.debug("will click " + button);
			sendCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\"}", button.toString()),
					3000);
		}

	}

	@Override
	public void pressVolume(boolean up) {
		if(up){
			sendDeviceButton(DeviceButton.UP, null);
		}else{
			sendDeviceButton(DeviceButton.DOWN, null);
		}
	}

	@Override
	public void pressPower() {
		_log.debug("will click power");
		// The power press is sent with a fixed duration of 0.1.
		sendCommand("{\"command\":\"device_event\",\"button\":\"power\",\"duration\":0.1}", 3000);
	}

	public void setSyncImage(boolean syncIsOn){
		_log.info("setting the set_sync_image = "+syncIsOn);
		sendCommand("{\"command\" : \"set_sync_image\", \"value\" : "+syncIsOn+"}", 1000);
	}

	@Override
	public Dimension getScreenSize() {
		try {
			// Returns null on any failure, including a null reply when the device is not alive.
			String resp = sendCommand("{\"command\":\"get_screen_size\"}", 1000);
			JsonObject jsonResponse = new JsonParser().parse(resp).getAsJsonObject();
			int width = jsonResponse.get("width").getAsInt();
			int height = jsonResponse.get("height").getAsInt();
			return new Dimension(width, height);
		} catch (Exception e) {
			_log.error("Failed to get screen size from PaltielX - invalid dimensions.");
			return null;
		}
	}

	public boolean launch(String pkg, final long waitTime, final Map<String, Object> launchArgs, boolean kill,
			boolean allowFailure) {
		_log.info("Will launch application with bundle ID: " + pkg);
		boolean result = false;
		try {
			// Launch arguments are appended as extra top-level fields of the command.
			String extraArgs = buildExtraArgs(launchArgs);
			String escapedPkg = StringEscapeUtils.escapeJson(pkg);
			// kill selects kill_and_launch, which restarts a running app. The wait allows the
			// launch timeout plus 2 s.
			if (kill) {
				sendCommand(String.format("{\"command\":\"kill_and_launch\",\"bundleID\":\"%s\",\"timeout\":%d%s}",
						escapedPkg, waitTime, extraArgs), waitTime + 2000);
			} else {
				sendCommand(String.format("{\"command\":\"launch\",\"bundleID\":\"%s\",\"timeout\":%d%s}", escapedPkg,
						waitTime, extraArgs), waitTime + 2000);
			}
			result = true;
			return result;
		} catch (DeviceNeedsRecoveryException e) {
			// Recovery requests pass through unchanged.
			throw e;
		} catch (Exception e) {

			// Known launch errors are mapped by message, and those mappings throw even when
			// allowFailure is true. Code=3 becomes a code-signature error, Code=4 means not
			// installed, Code=7 means locked, and any other code of that domain is a generic open
			// failure.
			if ((e.getMessage() != null && e.getMessage()
					.contains("Error Domain=FBSOpenApplicationErrorDomain Code=3"))) {
				throw new CodeSignatureException(pkg);
			} else if ((e.getMessage() != null && e.getMessage()
					.contains("Error Domain=FBSOpenApplicationErrorDomain Code=4"))) {
				throw new InternalException(null,
						"The application: " + pkg + " is not installed on the device",
						InternalException.USER_INPUT_ERROR);
			} else if ((e.getMessage() != null && e.getMessage()
					.contains("Error Domain=FBSOpenApplicationErrorDomain Code=7"))) {
				throw new LaunchFailedOnLockedDeviceException();
			} else if ((e.getMessage() != null && e.getMessage()
					.contains("Error Domain=FBSOpenApplicationErrorDomain"))) {
				throw new InternalException(null, "The application: " + pkg + " can not be opened on the device.",
						InternalException.OPERATION_FAILURE);
			}
			// Other failures either give false or rethrow the original exception.
			if (allowFailure) {
				return false;
			} else {
				throw e;
			}
		}
	}

	@Override
	public void launchApp(String pkg, long waitTime, CommandParams params) {
		// relaunch selects kill_and_launch. All params become launch arguments.
		boolean isRelaunch = params.getBoolean("relaunch");
		int allowLaunchFailures = 1;
		// the last attempt does not allow failure, so its error propagates
		for (int i = allowLaunchFailures; i >= 0; --i) {
			// At most two attempts. Mapped launch errors end the loop on the first attempt,
			// because launch throws them regardless of allowFailure.
			if (launch(pkg, waitTime, params.toMap(), isRelaunch, i > 0)) {
				return;
			}
		}
	}

	@Override
	public String getFrontMostAppDisplayName() {
		String result = sendCommand("{\"command\":\"display_name\"}", 2000);
		_log.info("Got Front Most App Display Name: " + result);
		return result;
	}

	private void applyScaleFactor() {
		setImageScaleFactor(resolveScaleFactor());
	}

	private int resolveScaleFactor() {
		// Local devices always use 1. Remote devices read a setting that may be 1, 2 or 4;
		// anything else falls back to 1 with a warning.
		final int defaultScaleFactor = 1;
		int scaleFactor = defaultScaleFactor;
		if (device.isRemote()) {
			String scaleFactorString = Settings.getInstance()
					.getProperty("ios.paltielx.screenshoter.scale.factor");
			if (scaleFactorString == null || scaleFactorString.isEmpty()) {
				_log.debug("Set scale factor : will use scale factor of : " + scaleFactor);
				return scaleFactor;
			}
			try {

				int requestedScaleFactor = Integer.parseInt(scaleFactorString);

				if (requestedScaleFactor == defaultScaleFactor
						|| requestedScaleFactor == 2
						|| requestedScaleFactor == 4) {
					scaleFactor = requestedScaleFactor;
					_log.debug("Set scale factor : will use scale factor of : " + scaleFactor);
				} else
					_log.warn("Got scale factor of : " + requestedScaleFactor + " but scale factor can only be "
							+ defaultScaleFactor + " / " + 2 + " / "
							+ 4 + " will use scale factor of : " + scaleFactor);
			} catch (NumberFormatException ex) {
				_log.warn("Got scale factor of : " + scaleFactorString
						+ " , but scale factor can only be Integer value(" + defaultScaleFactor + " / "
						+ 2 + " / " + 4
						+ "), will use scale factor of : " + scaleFactor);
			}

		}
		return scaleFactor;
	}

	@Override
	public void setImageScaleFactor(int factor) {
		_log.info("will set image scale factor to: " + factor);
		// Sent as given, with no check of the value.
		sendCommand(String.format("{\"command\":\"set_image_scale_factor\",\"image_scale_factor_key\":%d}",
				factor), 2000);
	}

	// Runs the command on a worker and waits for the command timeout plus the socket timeout.
	protected synchronized String sendAndAwait(long timeout, String command, int index)
			throws InterruptedException, ExecutionException, TimeoutException {
		// One limit covers both the task and the wait. For example, 5000 + 20000 gives 25000 ms.
		final long fullTimeout = timeout + socketTimeout;
		CommandTask task = new CommandTask(this, command, fullTimeout, timeout);
		_log.trace("Sending command :" + index);

		Future<String> future = TaskExecutor.getInstance()
				.submit("UIAutomationCommand", task);
		// Cleared before waiting, so a timeout or failure leaves no stale reply behind.
		lastResult = null;

		String result = future.get(fullTimeout, TimeUnit.MILLISECONDS);

		// A non-JSON or null reply is stored and returned as is.
		if (result != null && result.startsWith("{")) {
			try {
				JsonObject jsonResponse = new JsonParser().parse(result)
						.getAsJsonObject();
				JsonPrimitive resultPrim = jsonResponse
						.getAsJsonPrimitive("result");
				JsonElement resultPrimdict = jsonResponse.get("result_dict");
				// result_dict takes precedence, as serialized JSON. Otherwise the result primitive
				// is used, and failing that the whole reply.
				if (resultPrimdict != null) {
					lastResult = resultPrimdict.toString();
				} else {
					lastResult = resultPrim != null ? resultPrim.getAsString()
							: result;
				}
				// Runs after lastResult is set, so an info exception can carry the unwrapped
				// result.
				checkStatus(result, jsonResponse);

				JsonPrimitive launchCounterPrim = jsonResponse
						.getAsJsonPrimitive("launchCounter");
				if ((null != launchCounterPrim)
						&& launchCounterPrim.isNumber()) {
					_log.debug(deviceId
							+ ": PaltielX last launch counter = "
							+ launchCounterPrim);
					// At 64 or more launches, local devices notify the registry. A recovery
					// exception carrying lastResult is then thrown, and sendCommand returns that
					// result with a warning.
					if (launchCounterPrim.getAsInt() >= getMaxLaunchCount()) {
						if (!device.isRemote()) {
							IosDeviceRegistry.forDevice(deviceId).onLaunchLimitReached();
						}
						throw new DeviceNeedsRecoveryException(
								DeviceNeedsRecoveryException.DeviceRecoveryMethod.RestartAutomation,
								"Too many successive launch operations.", lastResult);
					}
				}
			} catch (DeviceNeedsRecoveryException e) {
				_log.trace(e.getMessage(), e);
				throw e;
			} catch (InternalException e) {
				throw e;
			} catch (Exception e) {
				_log.error(e.getMessage(), e);
				throw new ExecutionException(e);
			}
		} else {
			lastResult = result;
		}

		return lastResult;
	}

	private void checkStatus(String result, JsonObject jsonResponse) {
		JsonPrimitive status = jsonResponse.getAsJsonPrimitive("status");
		// Only a string status other than "true" counts as failure. A JSON boolean status is
		// ignored.
		if (status != null && status.isString()
				&& !status.getAsString().equalsIgnoreCase("true")) {
			JsonPrimitive jsonError = jsonResponse.getAsJsonPrimitive("error");
			JsonPrimitive jsonWarn = jsonResponse.getAsJsonPrimitive("warn");
			JsonPrimitive jsonInfo = jsonResponse.getAsJsonPrimitive("info");
			// Severity precedence is error, then warn, then info, then a generic failure when none
			// is present.
			if (null != jsonError) {
				_log.error("Got error on connection:" + result);
				throw new InternalException(null, jsonError.getAsString(), InternalException.OPERATION_FAILURE);
			}
			if (null != jsonWarn) {
				_log.warn("Got warning on operation:" + result);
				throw new OperationFailureException(null, jsonWarn.getAsString());
			}
			if (null != jsonInfo) {
				_log.info("Got info:" + jsonInfo.getAsString());
				// The info text becomes the exception message, which alert loops compare to
				// "AlertHandled".
				throw new OperationSucceedWithInfoException(jsonInfo.getAsString(), lastResult);
			}
			_log.warn("Got error on operation - status was false, but severity is unknown. Result was: " + result);
			throw new InternalException(null, "Operation failed.", InternalException.OPERATION_FAILURE);
		}
	}

	public int getMaxLaunchCount() {
		// Consecutive launch limit checked in sendAndAwait. It can be overridden.
		return 64;
	}


	protected String sendCommand(String cmd, long timeout) {
		// The hook runs only when the script starts with that function. It receives the command,
		// the device JSON and currentApp, and its output replaces the command. On failure, the
		// original command is kept.
		String js = IosDeviceApiHelper.getCommandScript();
		if (js != null && js.startsWith("function processCommandOptions(")) {
			try {
				js += "\nprocessCommandOptions(" + cmd + ", " + device.toJson() + ", \"" + currentApp + "\");";
				cmd = ScriptRunner.INSTANCE.runJavaScript(js, 10);
			} catch(Exception e) {
				_log.warn("Could not process js for command", e);
			}	
		}
		JsonObject cmdParams = null;
		// The command name keys the failure counter. It falls back to the whole text when the
		// command does not parse.
		String command = cmd;
		try {
			cmdParams = new JsonParser().parse(cmd).getAsJsonObject();
			command = cmdParams.get("command").getAsString();
			if (cmdParams.has("timeout")) {
				// The command's own "timeout" is in milliseconds. It only matters when it exceeds the
				// caller's value, and then it is doubled. Example: "timeout":30000 with a caller
				// timeout of 5000 gives 30000 > 5000, so the wait becomes 60000 ms.
				long timeoutFromCmd = cmdParams.get("timeout").getAsLong();
				if (timeoutFromCmd > timeout) {
					timeout = timeoutFromCmd * 2;
				}
			}
		} catch (Exception e) {
			_log.error("Command does not look like expected command JSON", e);
			command = cmd;
		}

		// Commands sent while not alive return null and throw nothing, so callers must allow for
		// null replies.
		if (!isAlive()) {
			_log.warn("XCAutomation command will be ignored - no connection to PaltielX.");
			return null;
		}

		String result = null;
		// At most two sends. Only a TimeoutException that survives reinitialize leads to a second
		// one. Every other path returns, throws, or breaks out after the first.
		for (int i = 1; i <= 2; i++) {
			try {
				// Locked inside the try, so finally always unlocks whatever path is taken.
				commandLock.lock();

				int index = commandIndex.incrementAndGet();
				_log.info("send command with index " + index + ": " + cmd);
				result = sendAndAwait(timeout, cmd, index);
				// A success resets this command's failure count.
				recordCommand(command);
				_log.info("result (command index " + index + "): " + result);
			} catch (OperationFailureException e) {
				_log.debug(e);
				throw e;
			} catch (DeviceNeedsRecoveryException e) {
				// A suppressed result, such as the launch-limit reply, is returned instead of
				// throwing.
				if (e.suppressedResult != null) {
					_log.warn("Suppressing suggestion to restart automation process for device " + deviceId + ".");
					_log.trace("DeviceNeedsRecoveryException", e);
					return e.suppressedResult;
				} else {
					throw e;
				}
			} catch (OperationSucceedWithInfoException e) {
				throw e;
			} catch (InternalException e) {
				_log.error("XCAutomation command: " + cmd + " failed!", e);
				int lastFailure = incrementFailureCount(command);
				// A second consecutive failure of the same command name force-closes the
				// connection, and the exception is still thrown.
				if (lastFailure > 1) {
					_log.error(
							"Closing connection to XCAutomation for " + deviceId + " after " + lastFailure
									+ " sequential failures in " + command, e);
					closeForcibly();
				}
				String timeOutMsg = "Timed out waiting for key event to complete";
				String timeOutErrorCode = "Code=14";
				// A key-event timeout error force-closes the connection and asks the caller to
				// treat automation as restarted.
				if (e.getMessage().contains(timeOutErrorCode) && e.getMessage().contains(timeOutMsg)) {
					closeForcibly();
					throw new DeviceNeedsRecoveryException(
							DeviceNeedsRecoveryException.DeviceRecoveryMethod.AutomationRestarted,
							timeOutMsg + ". This indicates testmanager connection is probably unstable "
									+ "and should be restarted. It is recommended to release used devices "
									+ "occasionally during long tests.");
				}
				String haltWhenReceivesControlErrStr = "setShouldHaltWhenReceivesControl(YES)";
				if (e.getMessage().contains(haltWhenReceivesControlErrStr)) {
					closeForcibly();
					throw new DeviceNeedsRecoveryException(
							DeviceNeedsRecoveryException.DeviceRecoveryMethod.AutomationRestarted,
							"Operation failed with unexpected reason. See stack trace in log for more information "
									+ "(Search for 'setShouldHaltWhenReceivesControl'"
									+ "). If this issue persists, the connection should be restarted.");
				}
				throw e;
			} catch (ExecutionException e) {
				_log.error("Closing connection to XCAutomation for " + deviceId + ", " + e.getMessage(), e);
				close();
			} catch (InterruptedException e) {
				_log.error(deviceId + " XCAutomation " + e.getMessage(), e);
				// Restores the interrupt flag before reporting the interruption as a user stop.
				Thread.currentThread().interrupt();
				throw new InternalException(e, "Interrupted waiting for the reply to " + command,
						InternalException.STOP_BY_USER);
			} catch (TimeoutException e) {
				_log.error(deviceId + " XCAutomation " + e.getMessage() + " will ping device side.", e);
				try {
					// Runs under the state write lock. Any failure is wrapped. If the connection
					// is still closed afterwards, the call fails; otherwise the command is sent
					// again.
					reinitialize();
				} catch (Throwable t) {
					throw new InternalException(t, "Failed to re initialize XCAutomation after timeout.",
							InternalException.INTERNAL_ERROR);
				}
				if (closed) {
					throw new RuntimeException("Command timed out");
				}
				continue;
			} finally {
				commandLock.unlock();
			}
			break;
		}

		// Reached only after a completed send, or after the null returns of the ExecutionException
		// path or a second timeout.
		lastCommandTime = System.currentTimeMillis();
		return result;
	}

	private void recordCommand(String cmd) {
		synchronized (failureCounts) {
			failureCounts.put(cmd, 0);
		}
	}

	private int incrementFailureCount(String cmd) {
		try {
			synchronized (failureCounts) {
				if (!failureCounts.containsKey(cmd)) {
					failureCounts.put(cmd, 1);
					return failureCounts.get(cmd);
				}
				// Map.put returns the previous value, so this returns previous + 1. For example, 1
				// becomes 2 and returns 2; 0 after a success returns 1; an absent key returns 1.
				return 1 + failureCounts.put(cmd, 1 + failureCounts.get(cmd));
			}
		} catch (Exception e) {
			_log.warn("Didn't increment failure counter", e);
			return 1;
		}
	}

	protected void reinitialize() {
		// The write lock blocks isAlive callers until the reconnect finishes.
		stateLock.writeLock().lock();
		try {
			_log.info("Reinit of PaltielX connection to " + deviceId);
			close();
			init();
			closed = false;
			// setSavedIndex is called again with the saved value. In this class that only
			// reassigns the field.
			if (savedIndex > -1) {
				setSavedIndex(savedIndex);
			}
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	protected abstract void onPrepareConnection();

	/**
	 * Returns true only when the plain launch command succeeded. The fallback through
	 * launchAppByBundleId can log success and still return false, because launchSent stays
	 * false on that path.
	 */
	protected boolean runLastFrontMostApp(String[] ignoreAppIds) {
		// A null bundle, or one in the ignore list, returns false without sending anything.
		if (frontMostAppBundleId != null) {
			for (String ignore : ignoreAppIds) {
				if (frontMostAppBundleId.equals(ignore)) {
					return false;
				}
			}

			boolean success = false;
			Exception launchEx = null;
			boolean launchSent = false;
			try {
				// The runner gets 2 s to launch, and the wait allows 4 s.
				sendCommand(String.format("{\"command\":\"launch\",\"bundleID\":\"%s\",\"timeout\":%d}",
						StringEscapeUtils.escapeJson(frontMostAppBundleId), 2000), 4000);
				launchSent = true;
				success = true;
			} catch (InternalException e) {
				// The fallback runs only for an operation failure whose message contains
				// "unknown". launchEx is recorded either way.
				if (InternalException.OPERATION_FAILURE.equals(e.getCauseId()) && e.getMessage() != null
						&& e.getMessage().toLowerCase().contains("unknown")) {
					success = launchAppByBundleId(frontMostAppBundleId);
				}
				launchEx = e;
			} catch (Exception e) {
				launchEx = e;
			}

			if (success) {
				_log.info("runLastfrontMostApp " + frontMostAppBundleId + " on " + device);
			} else {
				_log.warn("Failed to runLastfrontMostApp " + frontMostAppBundleId + " on " + device, launchEx);
			}

			return success && launchSent;
		}
		return false;
	}

	protected abstract boolean launchAppByBundleId(String frontMostAppBundleId);

	protected abstract String getClassName();

	@SneakyThrows
	protected void init() {
		// Set before connecting, so later dumps can tell 10.3 and above.
		ios103Plus = VersionUtils.isAtLeast(iosVersion, "10.3");
		onPrepareConnection();
		// In connect-to-palx mode, the runner is assumed running: it is only set up and then
		// marked alive. Otherwise it is started, set up and pinged. A RestartAutomation verdict
		// force-closes and starts it once more, without pinging again.
		if (isPalxEnabled()) {
			setupAutomation();
			setAlive(true);
		} else {
			startAutomation();
			setupAutomation();
			try {
				validateAutomation();
			} catch (DeviceNeedsRecoveryException e) {
				if (e.suggestedRecoveryMethod == DeviceNeedsRecoveryException.DeviceRecoveryMethod.RestartAutomation) {
					closeForcibly();
					startAutomation();
				} else {
					throw e;
				}
			}
		}

		// The pid command goes straight to sendAndAwait under commandLock, skipping the alive
		// check and the script hook. Any failure closes the connection and is rethrown, with
		// SneakyThrows passing checked exceptions.
		try {
			commandLock.lock();
			sendAndAwait(1000, "{\"command\":\"pid\"}", commandIndex.incrementAndGet());
		} catch (Throwable throwable) {
			close();
			throw throwable;
		} finally {
			commandLock.unlock();
		}

		// A new DeviceMonitor replaces the stored one and is started after the pid check succeeds.
		monitorThread.getAndSet(
				new DeviceMonitor(this, "XCDeviceMonitor " + getClassName() + ": " + deviceId));
		monitorThread.get().start();
	}

	protected boolean isPalxEnabled() {
		// The per-device setting wins. The system property applies only when the setting gives
		// none.
		return ValueUtils.orDefault(
				Settings.getInstance().getDeviceSettings()
						.getConnectToPalx(device),
				connectToPalx);
	}

	protected abstract void closeForcibly();

	protected abstract void setupAutomation();

	/** Has the XC runner brought up (restartConnection). */
	protected void startAutomation() {
		restartConnection();
	}

	/** Fails with a RestartAutomation verdict when the XC runner does not answer a ping. */
	protected void validateAutomation() {
		if (!ping()) {
			throw new DeviceNeedsRecoveryException(DeviceNeedsRecoveryException.DeviceRecoveryMethod.RestartAutomation,
					"The XC runner of " + deviceId + " does not answer.");
		}
	}

	/** Screen pixels to the runner's points: divided by the model factor. */
	protected Point convertPoint(int x, int y) {
		// For example, a factor of 2 turns pixel (301, 150) into (151, 75), since 150.5 rounds up.
		double factor = calculateModelFactor(device.getModel());
		return new Point((int) Math.round(x / factor), (int) Math.round(y / factor));
	}

	protected String getForegroundBundleId() {
		return getFrontMostApp();
	}

	@Override
	public void performGesture(String gesture, int duration) {
		_log.debug("Perform gesture - convert points for UiAutomation.");
		long start = System.currentTimeMillis();

		try {
			// The gesture is already command JSON, and duration serves as the timeout.
			sendCommand(gesture, duration);
		}
		catch (InternalException e) {
			// A test-manager Code=8 error becomes a device-busy error.
			if (null != e.getMessage() && e.getMessage().contains("Error Domain=XCTestManagerErrorDomain Code=8")) {
				_log.error(e);
				throw new InternalException(null, "Error - device is busy with a previous operation.", InternalException.DEVICE_INTERACTION);
			}
			else
				if ("touch-move without touch-down".equals(e.getMessage())) {
					throw e;
				}
		}

		long end = System.currentTimeMillis();
		_log.debug("iOS XCAutomation - perform gesture took " + (end - start) + "ms.");
	}

	@Override
	public void pressHome() {
		sendCommand("{\"command\":\"home\"}", 1000);
	}

	@Override
	public void pressDoubleHome() {
		sendCommand("{\"command\":\"double_home\"}", 1000);
	}

	@Override
	public String getLocalIp() {
		return sendCommand("{\"command\":\"local_ip\"}", 1000);
	}

	@Override
	public String getLockStatus() {
		return sendCommand("{\"command\":\"get_lock_status\"}", 1000);
	}

	protected void connectSocket() {
		// On failure, close() is called and nothing is thrown, so callers must check the socket
		// themselves.
		try {
			socket = createSocket();
			socket.setSoTimeout(socketTimeout);
			_log.info("created Paltiel connection");
		} catch (Exception error) {
			_log.warn("Could not create permanent connection to PaltielX on " + deviceId, error);

			_log.error("Closing connection to PaltielX on " + deviceId, error);
			close();
		}
	}

	protected Socket createSocket() throws IOException {
		// Overridable. By default the socket comes from the usbmux connector.
		return usbmuxConnector.getSocket();
	}

	protected int readImageSize() throws IOException {
		if (socket == null || socket.isClosed()) {
			return -1;
		}
		byte[] imageSize = new byte[4];
		int readIndex = 0;

		// Loops until exactly 4 bytes are read, since one read may return fewer.
		while (readIndex < imageSize.length) {
			readIndex += socket.getInputStream().read(imageSize, readIndex, imageSize.length - readIndex);
		}

		// The length is little-endian. For example, bytes 0x00 0x10 0x00 0x00 give 4096.
		return ByteBuffer.wrap(imageSize).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@SneakyThrows
	protected String readImage(int timeout) {
		if (socket == null || socket.isClosed()) {
			return "";
		}
		// The caller's timeout applies only to this read. The old timeout is restored only when
		// the read completes.
		int defaultTimeout = socket.getSoTimeout();
		socket.setSoTimeout(timeout);
		int imageSize = readImageSize();
		// 1 << 24 is 16777216 bytes. Larger sizes are rejected before any allocation.
		final int MAX_SIZE_OF_IMAGE = 1 << 24;
		if (MAX_SIZE_OF_IMAGE < imageSize) {
			String errorMessage = "Invalid image size was read from iOS device - image size was too large: "
					+ imageSize;
			_log.error(errorMessage);
			throw new IOException(errorMessage);
		}
		byte[] imageBytes = new byte[imageSize];
		LittleEndianDataInputStream inputStream = new LittleEndianDataInputStream(socket.getInputStream());
		inputStream.readFully(imageBytes);
		socket.setSoTimeout(defaultTimeout);
		// Decoded with the platform default charset.
		return new String(imageBytes);
	}

	@SneakyThrows
	protected void sendData(String data) {
		if (socket == null || socket.isClosed()) {
			return;
		}
		// The length counts bytes in the platform default charset, not characters.
		byte[] bytes = data.getBytes();
		int size = bytes.length;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(size + 4);
		LittleEndianDataOutputStream outputStream = new LittleEndianDataOutputStream(byteArrayOutputStream);
		// The frame is a 4-byte little-endian length followed by the bytes, written in one call.
		// For example, "abc" becomes 7 bytes starting with 03 00 00 00.
		outputStream.writeInt(size);
		outputStream.write(bytes);
		socket.getOutputStream().write(byteArrayOutputStream.toByteArray());
	}

	public void setEscapeAttributes(boolean escapeAttributes) {
		this.escapeAttributes = escapeAttributes;
	}

	@Override
	public void setDumpParameters(String commandParams) {
		// Enables custom options that override defaults on later dumps and picker and alert
		// commands.
		customDumpOptions.setParameters(commandParams);
	}

	private boolean applyCustomDumpOptions(JSONObject json) {
		// Defaults are re-read on every call. The return value tells getDump whether any options
		// were applied.
		defaultDumpOptions.refresh();
		if (customDumpOptions.isEnabled()) {
			customDumpOptions.applyTo(json);
			return true;
		} else if (defaultDumpOptions.isEnabled()) {
			defaultDumpOptions.applyTo(json);
			return true;
		}
		return false;
	}

}
