/*
 * Drives a UI automation process on an Android device and forwards UI actions to it over a socket.
 * init checks the device, picks a fresh id and device port, kills any leftover process, pushes the
 * automator jar when needed, launches it through the ADB bridge on a launcher thread, waits for
 * the process and connects a command socket on basePort+1 through a port forward; the screen
 * collector reads from basePort. Every action goes through execute and sendCommand, which can call
 * init lazily and exchange one JSON line per request under writeLock. stateLock guards startup,
 * teardown and collector swaps. An IOException closes the connection, and the next state-checked
 * command rebuilds it.
 */
package com.torlelin.device.android;

import com.torlelin.device.DeviceDescriptor;
import com.torlelin.device.DeviceKey;
import com.torlelin.device.FrameCallback;
import com.torlelin.device.InitReporter;
import com.torlelin.device.Orientation;
import com.torlelin.device.ScreenSettings;
import com.torlelin.device.ScreenSink;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.state.StateListener;
import com.torlelin.display.screen.ScreenListener;
import com.torlelin.config.Settings;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.ValueUtils;
import com.google.common.base.CharMatcher;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidUiAutomator implements DeviceAutomator {
	
	/**
	 * Only stores collaborators; id, basePort and the connection stay unset until init runs, and
	 * screenCollector stays null until setScreenMonitor is called.
	 */
	public AndroidUiAutomator(DeviceDescriptor deviceInfo, PortForwarder forwarder, AdbExecutor adbExecutor, InitReporter deviceNotifier, HashMap<String, String> deviceConf, AndroidDevice device,
			ScreenSettings settings) {
		this.deviceInfo = deviceInfo;
		this.forwarder = forwarder;
		this.deviceBridge = adbExecutor;
		this.reporter = deviceNotifier;
		this.config = deviceConf;
		this.settings = settings;
		this.device = device;

	}

	static Logger _log = Logger.getLogger(AndroidUiAutomator.class);
	private static final String UI_EXECUTOR_CLASS = "com.torlelin.uiautomator.UIExecutor";
	private final static String AUTOMATOR_TYPE = "uiautomator";
	protected AndroidDevice device;
	private final ScreenSettings settings;
	protected String id;
	/**
	 * -1 until initIdentity picks a free device port; the screen server listens on basePort, the
	 * command server on basePort+1 and the monitor server on basePort+2.
	 */
	protected int basePort = -1;
	protected DeviceDescriptor deviceInfo ;
	/**
	 * Set true only as the last step of initAutomator, after the command socket is open;
	 * sendCommand clears it on an IOException, which makes isRunning false and lets the next
	 * checked command re-init.
	 */
	protected AtomicBoolean connected = new AtomicBoolean(false);
	private Socket socket = null;
	private BufferedWriter writer = null;
	private BufferedReader reader = null;

	/**
	 * Accumulated tag string for setTracedLogTags, updated atomically so setBatteryMonitor can
	 * tell whether the value really changed before sending it.
	 */
	private final AtomicReference<String> batteryTags = new AtomicReference<>("");
	/**
	 * Held across a whole write-and-read exchange, so each reply read from the shared socket
	 * belongs to the request just written.
	 */
	private final Lock writeLock = new ReentrantLock();
	
	/**
	 * Static and therefore shared by every instance in the JVM; a serial missing here makes
	 * needsRestart return true, so the jar is pushed at least once per serial per JVM.
	 */
	private static Set<String> initializedSerials = ConcurrentHashMap.newKeySet();
	 
	/**
	 * Names that key the command and screen port forwards in the forwarder; closeForwarding
	 * removes the forwards by these same names.
	 */
	final String commandForwardName = "ui_automator_command";
	final String screenForwardName = "ui_automator_screen";

	ScreenCollector screenCollector;
	private final Lock stateLock = new ReentrantLock();
	AutomatorWatchDog watchDog = null;
	boolean watchDogStopped = false;
	/**
	 * Reset to 0 whenever an init attempt leaves the automator running and incremented whenever it
	 * does not, including attempts that end by throwing.
	 */
	AtomicInteger consecutiveFailures = new AtomicInteger(0);
	protected AdbExecutor deviceBridge = null;
	private boolean simpleSwipe = false;

	private PortForwarder forwarder = null;
	protected InitReporter reporter;
	protected HashMap<String, String> config;
	private UiAutomatorLauncher launcher;
	BlockInstractions blockInstructions = null;

	/**
	 * Double-checked startup: the unlocked isRunning check skips the lock on the common path, and
	 * the recheck under stateLock means concurrent callers start the automator only once. The
	 * device gets one 1.5 s grace period to become ready, and the whole startup is attempted twice
	 * with a 500 ms pause. After the second failure close() tears down whatever was partly started
	 * before InternalException is thrown.
	 */
	public void init() {
		if (isRunning()) {
			return;
		}

		try {
			stateLock.lock();

			if (!isRunning()) {
				if (!isDeviceReady()) {
					ThreadUtils.sleep(1500);

					if (!isDeviceReady()) {
						throw new InternalException(null, "Cannot init UiAutomator when device is not interactive",
								InternalException.DEVICE_INTERACTION);
					}
				}

				try {
					_log.info("try to init automator on " + deviceInfo.getSerialNumber());
					initIdentity();
					initAutomator();
					startScreenServer();					
					_log.info("init UiAutomator on " + deviceInfo.getSerialNumber() + " finished.");
				} catch (Exception e) {
					_log.warn("initAutomator: Failed to init automator. Retrying..", e);
					ThreadUtils.sleep(500);
					try {
						initIdentity();
						initAutomator();
						startScreenServer();
					} catch (Exception e1) {
						String msg = "Failed to init automator on " + deviceInfo.getSerialNumber();
						_log.error(msg, e1);
						close();
						throw new InternalException(e1, msg, InternalException.DEVICE_INTERACTION);
					}
				} finally {
					// Runs on success and on failure, so a throwing init still counts as a
					// consecutive failure.
					if (isRunning()) {
						consecutiveFailures.set(0);
					} else {
						consecutiveFailures.incrementAndGet();
					}
				}
			}
		} finally {
			stateLock.unlock();
		}
	}
	

	/**
	 * Remote devices only need to be online, while local ones must also report boot completed; any
	 * exception from the checks is treated as not ready.
	 */
	final boolean isDeviceReady() {
		try {
			if (deviceInfo.isRemote()) {
				return device.isOnline();
			} else {
				return device.isOnline() && AndroidDeviceUtils.isDeviceBooted(device);
			}
		} catch (Exception err) {
			return false;
		}
	}

	protected String getAutomatorType() {
		return AUTOMATOR_TYPE;
	}

	/**
	 * Returns the raw result string, or null when the automator reports a failed status or sends
	 * no reply.
	 */
	public String getDisplayMetrics() {
		return execute(true, false, "displaymetrics", true);
	}

	/**
	 * These delegates all require setScreenMonitor to have been called; while screenCollector is
	 * null, including after terminate, they throw NullPointerException.
	 */
	public void addScreenListener(ScreenListener listener) {
		screenCollector.addScreenListener(listener);
	}

	public int getOrientation() {
		return screenCollector.getOrientation();
	}

	public void setScreenSink(ScreenSink sink) {
		screenCollector.setScreenSink(sink);
	}

	public void addStateListener(StateListener listener) {
		screenCollector.addStateListener(listener);
	}

	public void removeScreenListener(ScreenListener listener) {
		screenCollector.removeScreenListener(listener);
	}

	/**
	 * The order matters: the old process is killed and the old socket and forwards closed before
	 * the jar is pushed or relaunched, so nothing stale holds the ports. needsRestart must be
	 * evaluated before markSerialInitialized, otherwise a first init would never push. connected
	 * is set last, so isRunning stays false until the command socket exists.
	 */
	protected synchronized void initAutomator() {
		final String serial = deviceInfo.getSerialNumber();
		_log.info("UiAutomator init on " + deviceInfo.getSerialNumber());
		DeviceInfo deviceDetails = DeviceInfo.of(serial, DeviceInfo.query(device));

		killOldAutomator(deviceDetails);
		close();

		if (needsRestart()) {
			pushAutomatorFile();
		}
		
		markSerialInitialized();

		// Must agree with the commandServerPort value that buildLaunchParams passes to the device
		// process.
		int commandPort = basePort + 1;
		ArrayList<String> cmd = buildLaunchCommand();
		startLauncher(deviceDetails, cmd, commandPort);

		if (!waitForAutomatorRunning(deviceDetails)) {
			throw new InternalException(null, "Failed to run UiAutomator on " + serial + " - Operation Timed-out. ",
					InternalException.OPERATION_FAILURE);
		}

		connectSocket(commandPort);
		ThreadUtils.sleep(500);
		reporter.setAutomatorStarted(true);
		connected.set(true);
	}

	protected void markSerialInitialized() {		
		initializedSerials.add(deviceInfo.getSerialNumber());
		
	}

	/**
	 * Produces adb arguments of the form shell uiautomator runtest UIAutomator.jar -c followed by
	 * the executor class name, with the -e key/value extras from buildLaunchParams appended.
	 */
	protected ArrayList<String> buildLaunchCommand() {
		ArrayList<String> cmd = new ArrayList<>();
		cmd.add("shell");
		cmd.add(AUTOMATOR_TYPE);
		cmd.add("runtest");
		cmd.add("UIAutomator.jar");
		cmd.add("-c");
		cmd.add(UI_EXECUTOR_CLASS);
		cmd.addAll(buildLaunchParams());
		return cmd;
	}

	/**
	 * Each setting becomes a -e name value triple. With basePort 5000 the device gets
	 * screenServerPort 5000, commandServerPort 5001 and monitorServerPort 5002. emulator is true
	 * only when the config value is exactly "true". id must already be set by initIdentity.
	 */
	protected ArrayList<String> buildLaunchParams() {
		int quality = settings.getQuality();
		int imageRate = settings.getImageRate();
		int windowSize = settings.getWindowSize();
		int rate = settings.getRate();
		int commandPort = basePort + 1;
		int monitorPort = basePort + 2;

		ArrayList<String> cmd = new ArrayList<>();
		cmd.add("-e");
		cmd.add("screenServerPort");
		cmd.add(String.valueOf(basePort));
		cmd.add("-e");
		cmd.add("commandServerPort");
		cmd.add(String.valueOf(commandPort));
		cmd.add("-e");
		cmd.add("monitorServerPort");
		cmd.add(String.valueOf(monitorPort));
		cmd.add("-e");
		cmd.add("emulator");
		cmd.add(Boolean.toString("true".equals(config.get("emulator"))));
		cmd.add("-e");
		cmd.add("quality");
		cmd.add(Integer.toString(quality));
		cmd.add("-e");
		cmd.add("windowSize");
		cmd.add(Integer.toString(windowSize));
		cmd.add("-e");
		cmd.add("imageRate");
		cmd.add(Integer.toString(imageRate));
		cmd.add("-e");
		cmd.add("screenRate");
		cmd.add(Integer.toString(rate));
		cmd.add("-e");
		cmd.add("id");
		cmd.add(id);

		return cmd;
	}

	/**
	 * join waits at most 6 s and returns whether or not the thread has finished; the method only
	 * fails if the launcher has already flagged failure, and process readiness is checked
	 * separately by waitForAutomatorRunning.
	 */
	@SneakyThrows
	protected void startLauncher(final DeviceInfo di, ArrayList<String> cmd, int commandPort) {
		launcher = new UiAutomatorLauncher(deviceBridge, cmd, di, getAutomatorType(), deviceInfo.isRemote());
		launcher.setPriority(Thread.MAX_PRIORITY);
		launcher.setName("AutomatorLauncher: " + deviceInfo.getSerialNumber());

		_log.debug("Starting UiAutomation " + id + " on device " + deviceInfo.getSerialNumber() + ": " + basePort
				+ ", " + commandPort);
		launcher.start();
		launcher.join(6000);

		if (launcher.failed) {
			_log.warn("automatorLauncher failed on " + deviceInfo.getSerialNumber());
			throw new InternalException(null, "automatorLauncher failed - device " 
					+ deviceInfo.getSerialNumber() + " not ready", InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Errors from terminate are swallowed; in that case launcher keeps its reference because the
	 * null assignment is skipped.
	 */
	private void stopLauncher() {
		if (launcher != null) {
			try {
				launcher.terminate();
				launcher = null;
			} catch (Exception err) {}
		}
	}

	/**
	 * Returns at once if the process is already running; otherwise polls once per second until it
	 * appears or more than 18 s have passed. For example, a process that shows up on the third
	 * poll gives true after about 3 s.
	 */
	protected boolean waitForAutomatorRunning(final DeviceInfo di) {
		long now = System.currentTimeMillis();
		boolean automatorRunning = AndroidDeviceUtils.isProcessRunning(deviceBridge, getAutomatorType(), di);

		while (!automatorRunning) {
			ThreadUtils.sleep(1000);
			automatorRunning = AndroidDeviceUtils.isProcessRunning(deviceBridge, getAutomatorType(), di);
			if (automatorRunning) {
				_log.error("UIAutomator on " + deviceInfo.getSerialNumber() + " is running ");
				return true;
			}
			if (System.currentTimeMillis() - now > 18000) {
				_log.error("UIAutomator on " + deviceInfo.getSerialNumber() + " did not run after "
						+ (System.currentTimeMillis() - now));
				break;
			}
		}
		return automatorRunning;
	}

	@SneakyThrows
	protected void connectSocket(int commandPort) {
		_log.info("init UiAutomator connection on " + deviceInfo.getSerialNumber());
		InetSocketAddress automatorSocket = forwarder.getPortAddress(-1, commandPort, commandForwardName);
		_log.debug("create port forward to automator: " + automatorSocket);
		socket = forwarder.openSocket(automatorSocket, 0);
		writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		_log.debug("Init socket to automator: " + automatorSocket + " on " + deviceInfo.getSerialNumber());
	}

	/**
	 * Copies the jar to /data/local/tmp under its own file name. A push failure is wrapped in
	 * InternalException, caught by the outer handler, reported as a failed step and rethrown as
	 * RuntimeException, so callers see RuntimeException with the InternalException as its cause.
	 */
	protected void pushAutomatorFile() {
		try {
			reporter.startStep(" 3.5.2.1 Push UIAutomator file");

			File file = AndroidDeviceUtils.getUiAutomatorJarFile();
			_log.debug("Pushing UiAutomation to " + deviceInfo.getSerialNumber());
			long now = System.currentTimeMillis();
			
			try {
				device.pushFile(file.getAbsolutePath(), "/data/local/tmp/" + file.getName());
			} catch (Exception err) {
				String msg = "Failed to push uiautomator file " + err.getMessage() + " to " + deviceInfo.getSerialNumber();
				throw new InternalException(err, msg, InternalException.DEVICE_INTERACTION);
			}

			_log.debug("push: " + (System.currentTimeMillis() - now));

			reporter.endStep(" 3.5.2.1 Push UIAutomator file", "Success");
		} catch (Exception e) {
			reporter.failStep(" 3.5.2.1 Push UIAutomator file", "Failure", e);
			throw new RuntimeException("Failed to push UIAutomator file", e);
		}		
	}

	/**
	 * Escalates one step at a time (force-stop, then kill the process, then clear app data) and
	 * stops as soon as no process is found. Every error is only logged, so init goes on even when
	 * an old process survives.
	 */
	private void killOldAutomator(final DeviceInfo di) {
		try {
			stopLauncher();

			if (AndroidDeviceUtils.isProcessRunning(deviceBridge, getAutomatorType(), di)) {
				_log.info("killing old uiautomator on " + deviceInfo.getSerialNumber());
				AndroidDeviceUtils.forceStopApp(getAutomatorType(), deviceBridge);

				if (AndroidDeviceUtils.isProcessRunning(deviceBridge, getAutomatorType(), di)) {
					AndroidDeviceUtils.killUiAutomatorProcess(deviceBridge, getAutomatorType(), di);

					if (AndroidDeviceUtils.isProcessRunning(deviceBridge, getAutomatorType(), di)) {
						AndroidDeviceUtils.clearAppData(deviceBridge, getAutomatorType());
						if (AndroidDeviceUtils.isProcessRunning(deviceBridge, getAutomatorType(), di)) {
							_log.warn("Failed to kill old UiAutomator process");
						}
					}
				}
			}
		} catch (Exception e) {
			_log.warn("cannot kill old uiautomator process", e);
		}
	}

	/**
	 * True on the first init of a serial in this JVM, or when the device jar's MD5 is missing or
	 * differs, case-insensitively, from the local jar's; otherwise the push is skipped.
	 */
	protected boolean needsRestart() {
		if (!initializedSerials.contains(deviceInfo.getSerialNumber())) {
			return true;
		}
		String localMd5 = AndroidDeviceUtils.getUiAutomatorMd5();
		String remoteMd5 = AndroidDeviceUtils.getRemoteUiAutomatorMd5(deviceBridge);
		if (remoteMd5 == null || !remoteMd5.equalsIgnoreCase(localMd5)) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when no collector is attached. The collector reads from a forwarded socket on
	 * basePort; a failure is reported as a failed step and rethrown as InternalException without
	 * the original cause.
	 */
	private void startScreenServer() {
		reporter.startStep(" 3.5.2.2 Screen Server Started");
		if (screenCollector != null ) {
			try {				
				screenCollector.startCollecting(getScreenSocket());				
				reporter.endStep(" 3.5.2.2 Screen Server Started", "Success");
			} catch (Exception e) {
				reporter.failStep(" 3.5.2.2 Screen Server Started", "Failure", e);
				throw new InternalException(null, "Failed to start screen monitoring for device " + deviceInfo.getSerialNumber(),
						InternalException.OPERATION_FAILURE);
			} 
		} 
	}

	/**
	 * With no collector attached, only the command side decides; with one attached, both must be
	 * up for init to be skipped.
	 */
	final boolean isRunning() {
		return isAutomatorAlive() && (screenCollector == null || screenCollector.isRunning());
	}
	
	/**
	 * Alive means the socket was connected, a launcher thread exists and it has not flagged
	 * failure.
	 */
	private boolean isAutomatorAlive() {
		return connected.get() && launcher != null && !launcher.failed;
	}

	/**
	 * Keeps a live watchdog; a dead one is finished and replaced. Passing this gives the watchdog
	 * access to this automator instance.
	 */
	private synchronized void startWatchDog() {
		if (watchDog != null && !watchDogStopped) {
			if (watchDog.isAlive()) {
				return;
			} else {
				watchDog.finish();
			}
		}

		_log.debug("Create Automator watchDog monitor");
		watchDog = new AutomatorWatchDog(this);
		watchDog.start();
	}

	public String getTopActivity() {
			return screenCollector.getTopActivity();
	}

	/**
	 * Under stateLock, so it cannot interleave with init or close. The new collector starts
	 * collecting at once and a watchdog is ensured.
	 */
	public void setScreenMonitor(ScreenCollector monitor) {
		try {
			stateLock.lock();
			screenCollector = monitor;
			startScreenServer();
			startWatchDog();
		} finally {
			stateLock.unlock();
		}
	}

	public String getRestrictActivity() {
		return screenCollector.getTopActivity();
	}

	public String getCurrentApp() {
		return screenCollector.getCurrentApp();
	}

	public void setScreenRunMode(ScreenRunMode runMode) {
		screenCollector.setRunMode(runMode);
	}

	public void setScreenActive(boolean activate) {
		screenCollector.setActive(activate);
	}

	/**
	 * A null callback or a missing collector is ignored without any error.
	 */
	public void setFrameCallback(FrameCallback callback) {
		if (callback != null && screenCollector != null) {
			screenCollector.setFrameCallback(callback);
		}
	}

	public ScreenFrame getScreenFrame(long timeout) {
			return screenCollector.getFrame(timeout);
	}

	public void setDevice(AndroidDevice device) {
		this.device = device;
	}

	/**
	 * Maps the orientation key to a device command. An unsupported key leaves res as "false", so
	 * the method warns and returns false; exceptions from execute are logged and also give false.
	 */
	@Override
	public boolean setOrientation(String orientation) {
		_log.info("Automator set Orientation to " + orientation);
		try {
			String res = "false";
			if (Orientation.AUTO_ROTATE.equalsKey(orientation)) {
				res = execute(true, false, "unfreezeRotation", true);
			} else if (Orientation.PORTRAIT.equalsKey(orientation)) {
				res = execute(true, false, "portrait", true);
			} else if (Orientation.LANDSCAPE.equalsKey(orientation)) {
				res = execute(true, false, "landscape", true);
			} else {
				_log.warn(orientation + " orientation is not supported");
			}
			if ("true".equalsIgnoreCase(res)) {
				return true;
			} else {
				_log.warn("failed to set orientation to " + orientation);
				return false;
			}
		} catch (Exception err) {
			_log.error("failed to set orientation to " + orientation, err);
		}
		return false;
	}

	@Override
	public String dumpViewHierarchy() {
		return execute(true, false, "newDump", true);
	}

	/**
	 * Teardown order is launcher thread, then screen collection, then streams and forwards. It
	 * runs under stateLock and does not change connected.
	 */
	private void close() {
		_log.debug("Uiautomator Close on " + deviceInfo.getSerialNumber());
		try {
			stateLock.lock();
			stopLauncher();
			stopScreenCollection();
			closeStreams();
		} finally {
			stateLock.unlock();
		}
	}

	@Override
	public void terminate() {
		_log.info("Uiautomator Terminate on " + deviceInfo.getSerialNumber());

		if (watchDog != null) {
			watchDog.finish();
		}
		try {
			sendCommand(false, false, "exit", false);
			_log.info("exit Automator on " + deviceInfo.getSerialNumber());
		} catch (Exception ignored) {}
		close();
		screenCollector = null;
	}

	private void stopScreenCollection() {
		_log.info("Stop Screen Collection on " + deviceInfo.getSerialNumber());
		if (screenCollector != null) {
			screenCollector.stop();
		}
	}

	/**
	 * Each resource is closed on its own so one failure does not skip the rest; a field is nulled
	 * only after a successful close. A null socket makes sendCommand refuse commands.
	 */
	private void closeStreams() {
		_log.debug("Close UiAutomator Connections " + deviceInfo.getSerialNumber());
		if (reader != null) {
			try {
				reader.close();
				reader = null;
			} catch (Exception ignore) {}
		}

		if (writer != null) {
			try {
				writer.close();
				writer = null;
			} catch (Exception ignore) {}
		}

		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception err) {
				_log.warn("Failed to close uiautomator socket", err);
			}
		}

		closeForwarding();
	}

	/**
	 * Errors are logged only while the device is still online. The screen forward is removed only
	 * when a collector is attached.
	 */
	private void closeForwarding() {
		try {
			forwarder.removeForward(commandForwardName);
		} catch (Exception err) {
			if (device.isOnline()) {
				_log.error("cannot close uiautomator forwarding", err);
			}
		}

		try {
			if (screenCollector != null) {
				forwarder.removeForward(screenForwardName);
			}
		} catch (Exception err) {
			if (device.isOnline()) {
				_log.error("Failed to close uiautomator screen forwarding", err);
			}
		}		
	}

	@Override
	public boolean click(int x, int y) {
		_log.info("Automator click at x: " + x + ", y: " + y);
		String res;
		String useUiAutomatorClick = config.get("click.useUiAutomatorClick");
		if (useUiAutomatorClick != null && useUiAutomatorClick.equalsIgnoreCase("true")) {
			res = execute(true, true, "click", true, "i:" + String.valueOf(x), "i:" + String.valueOf(y));
		} else {				
			String clickValue = config.get("click.value");
			String[] values = "1,1,0.5".split(",");
			if (clickValue != null) {
				String[] ar = clickValue.split(",");
				if (ar == null || ar.length < 3) {
					_log.warn("cannot get click values, will use the default values.");					
				} else {
					values = ar;
				}
			}
			res = execute(true, false, "performClick", true, String.valueOf(x), String.valueOf(y), values[0], values[1], values[2]);						
		}
		if (!"true".equalsIgnoreCase(res)) {
			_log.error("Failed to perform click");
			longClick(x,y,500);
			return true;
		}
		return true;
	}

	@Override
	public boolean doubleClick(int x, int y, long duration) {
		_log.info("Automator double click at x: " + x + ", y: " + y);
		String response = execute(true, false, "doubleClick", true, String.valueOf(x), String.valueOf(y),
				String.valueOf(duration));
		if (!"OK".equalsIgnoreCase(response)) {
			_log.error("Failed to perform click");
			return false;
		}
		return true;
	}

	@Override
	public boolean longClick(int x, int y, long duration) {
		String res = execute(true, false, "longClick", true, String.valueOf(x), String.valueOf(y),
				String.valueOf(duration));
		return "true".equals(res);
	}

	@Override
	public boolean touchDown(int x, int y) {
		return touchDownWithResponse(x, y, true);
	}

	@Override
	public boolean touchDownWithResponse(int x, int y, boolean isResponse) {
		String response = execute(true, false, "touchDown", isResponse, String.valueOf(x), String.valueOf(y));
		return !isResponse || "true".equals(response);
	}

	@Override
	public boolean touchUp(int x, int y) {
		return touchUpWithResponse(x, y, true);
	}

	@Override
	public boolean touchUpWithResponse(int x, int y, boolean isResponse) {
		String response = execute(true, false, "touchUp", isResponse, String.valueOf(x), String.valueOf(y));
		return !isResponse || "true".equals(response);
	}

	@Override
	public boolean touchMove(int x, int y) {
		return touchMoveWithResponse(x, y, true);
	}

	@Override
	public boolean touchMoveWithResponse(int x, int y, boolean isResponse) {
		String response = execute(true, false, "touchMove", isResponse, String.valueOf(x), String.valueOf(y));
		return !isResponse || "true".equals(response);
	}

	@Override
	public String getForegroundPackage() {
		return execute(true, false, "foregroundPackage", true);
	}

	@Override
	public void performTwoPointerGesture(Point c1s, Point c1e, Point c2s, Point c2e, int duration) {
		execute(true, false, "performTwoPointerGesture", false, String.valueOf(c1e.x), String.valueOf(c1e.y), String.valueOf(c2e.x), String.valueOf(c2e.y), String.valueOf(c1s.x), String.valueOf(c1s.y), String.valueOf(c2s.x), String.valueOf(c2s.y), Integer.toString(duration));
	}

	@Override
	public boolean swipe(int x1, int y1, int x2, int y2, long duration) {
		String res = execute(true, true, "swipe", true, "i:" + String.valueOf(x1), "i:" + String.valueOf(y1),
				"i:" + String.valueOf(x2), "i:" + String.valueOf(y2), "i:" + String.valueOf(duration));
		return "true".equals(res);
	}

	@Override
	public boolean swipeSmooth(long screenHideLatencyMs, int x1, int y1, int x2, int y2, long duration,
			boolean addPause, Dimension screenSize) {
		_log.debug("Automator swipe from x: " + x1 + ", y: " + y1);
		long swipeInterval = duration / 2;
		if (swipeInterval <= 0) {
			swipeInterval = 5;
		}
		if (simpleSwipe) {
			return swipe(x1, y1, x2, y2, swipeInterval);
		}
		final long pause = screenHideLatencyMs <= 0 ? 5 : screenHideLatencyMs;
		String points = buildSwipePath(x1, y1, x2, y2, pause, swipeInterval, addPause, screenSize);
		String res = execute(true, false, "swipe2", true, points);
		return "true".equals(res);
	}

	/**
	 * Worked example: latency 50, interval 500, from (100,200) to (100,600). numCurPos=5,
	 * numSteps=5, dy=80 and the array has 16 slots. Slots 0-4 hold p0, slots 5-11 walk y through
	 * 200, 280, 360, 440, 520, 600, 600, and slots 12-15 hold (100,600). The start point therefore
	 * appears numCurPos+1 times.
	 */
	private String buildSwipePath(final int x1, final int y1, final int x2, final int y2, final long screenHideLatencyMs,
			final long swipeInterval, final boolean addPause, Dimension screenSize) {
		Point p0 = new Point(x1, y1);
		final int numCurPos = (int) (screenHideLatencyMs / 10);
		final int numSteps = Math.max((int) (swipeInterval / 100), 1);
		final double dx = (x2 - x1) / (double) numSteps;
		final double dy = (y2 - y1) / (double) numSteps;
		final int extraPoints = 6;
		final Point[] points = new Point[numCurPos + numSteps + extraPoints];

		// Add the start position a few times
		int posIdx = 0;
		double x = x1;
		double y = y1;
		while (posIdx < numCurPos) {
			points[posIdx++] = p0;
		}
		// k reserves the last four slots for the exact end point; the walk fills numSteps+2 slots
		// starting at numCurPos.
		int k = points.length - extraPoints + 2;
		final double minX = Math.min(x1, x2), minY = Math.min(y1, y2);
		final double maxX = Math.max(x1, x2), maxY = Math.max(y1, y2);

		while (posIdx < k) {
			points[posIdx] = new Point((int) x, (int) y);
			// The last walked slot is not advanced, and clamping to the segment's bounding box
			// stops overshoot, such as y reaching 680 on a 200-to-600 swipe.
			if (posIdx < k - 1) {
				x = clamp(x + dx, minX, maxX); // Keep in bounds
			}
			if (posIdx < k - 1) {
				y = clamp(y + dy, minY, maxY);
			}
			++posIdx;
		}

		while (posIdx < points.length) {
			points[posIdx++] = new Point(x2, y2);
		}
		// A final clamp keeps every point inside the screen size. The first numCurPos entries
		// share one Point instance, so clamping them repeatedly has no further effect.
		for (Point point : points) {
			point.x = clamp(point.x, 0, screenSize.width);
			point.y = clamp(point.y, 0, screenSize.height);
		}
		return new Gson().toJson(points);
	}

	/**
	 * Returns min when val is below it, max when val is above it, and val otherwise; it works on
	 * boxed ints as well as doubles.
	 */
	private <T extends Comparable<T>> T clamp(final T val, final T min, final T max) {
		final T ret;
		if (val.compareTo(min) < 0) {
			ret = min;
		} else {
			ret = val.compareTo(max) > 0 ? max : val;
		}
		return ret;
	}

	@SneakyThrows
	protected String execute(boolean checkState, boolean isMethod, String command, boolean isResponse, String... params) {
		try {
			return sendCommand(checkState, isMethod, command, isResponse, params);

		} catch (IOException ignored) {
			_log.warn("Failed to execute " + command + " , Retrying .. ");
			ThreadUtils.sleep(1000);
			return sendCommand(checkState, isMethod, command, isResponse, params);
		}		
	}

	/**
	 * Writes one JSON object per line with response, command and params keys. For example,
	 * longClick(10,20,500) sends command longClick with params ["10","20","500"]; method-style
	 * calls send command "method" with "method:<name>" as the first param.
	 */
	private String sendCommand(boolean checkState, boolean isMethod, String command, boolean isResponse, String... params) throws IOException {		
		String echoResponse = null;
		if (checkState) {
			init();
		}
		// Build json request
		JSONObject cmd = new JSONObject();
		JSONArray prms = new JSONArray();
		int nextOp = 0;
		cmd.put("response", String.valueOf(isResponse));
		if (isMethod) {
			cmd.put("command", "method");
			prms.put(nextOp++, "method:"+command);
		} else {
			cmd.put("command", command);
		}

		if (params != null) {
			for (int i = 0;i < params.length; i++) {
				// Only a leading "shell" argument is dropped, so runAdbCommand("shell","ls") sends
				// just "ls".
				if (i == 0 && "shell".equals(params[i])) {
					continue;
				}
				prms.put(nextOp++, params[i]);
			}
		}
		cmd.put("params", prms);

		
		// These checks come after init, so a missing or closed connection surfaces as a
		// RuntimeException, which execute does not retry.
		if (socket == null) {										
			throw new RuntimeException("The ui automation socket is not initialized yet");
		}

		if (socket.isClosed()) {
			throw new RuntimeException("The ui automation socket is closed");
		}

		writeLock.lock();				
		try {
			String line = cmd.toString();
			writer.write(line + "\n");
			writer.flush();


			if (!isResponse) {
				return null;
			}

			// The reply must be a single JSON line with a string "result" and a boolean "status".
			// A false status logs the result and returns null, so callers cannot tell a failure
			// from a missing reply.
			line = reader.readLine();
			if (line == null) {
				_log.error("UIAutomator reader failed");
				return null;
			} else {		
				JSONObject response = new JSONObject(line);
				echoResponse = response.getString("result");
				boolean status = response.getBoolean("status");

				if (status) {
					return echoResponse;
				} else {
					_log.error("Operation failed: " + echoResponse);
					return null;
				}
			}
		} catch (IOException err) {
			if (socket != null && !socket.isClosed()) {
				_log.error("automator failed - socket failed ", err);
			}
			// getAndSet lets only the first thread that sees the failure run close(); the
			// exception is rethrown so execute can retry.
			if (connected.getAndSet(false)) {
				close();
			}
			throw err;
		} catch (Exception e) {
			_log.debug("UIAutomator reader failed ", e);
			return null;

		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public Rectangle identify(String t, String s, int pos, boolean click, boolean sendText, String text) {
		String cmd = "identify";
		String res;
		String enTxt = null;
		if (click) {
			cmd += "_click";
		} else if (sendText) {
			cmd += "_sendtext";
			enTxt = EncryptUtils.toHex3(text);
		}
		res = execute(true, false, cmd, true, t, s, Integer.toString(pos), String.valueOf(enTxt));
		
		
		if (res == null || res.startsWith("error:") || res.contains("object not exists")) {
			throw new RuntimeException(res == null ? cmd + " failed" : res);
		}
		String[] bounds = res.split("\\,");
		return new Rectangle(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
		
	}
	
	@Deprecated
	public boolean pressKey(DeviceKey key, boolean response) {
		return pressKeyRepeat(key, response, 1);
	}

	@Override
	public boolean injectText(String text) {
		if (!isAscii(text)) {
			_log.warn("Sending non-ASCII letters to android device is not supported");
			return false;
		}
		return "true".equals(execute(true, false, "injectText", true, text));
	}
	
	public static boolean isAscii(String text) {
		return CharMatcher.ASCII.matchesAllOf(text);
	}

	@Override
	public boolean pressKeyRepeat(DeviceKey key, boolean isResponse, int repeat) {
		long t = System.currentTimeMillis();
		String disableFast = ValueUtils.orDefault(Settings.getInstance().getProperty("disable.fast.keyboard"), "false");
		boolean fastKeyDis = disableFast.equals("true");
		try {
			if (key.fastPress && !fastKeyDis) {
				return "true".equals(execute(true, false, "pressKeyNew", true, Integer.toString(key.keyCode), Integer.toString(key.metaState), Integer.toString(repeat)));
			} else {
				return "true".equals(execute(true, false, "pressKeyCode", isResponse, "" + key.keyCode, "" + key.metaState));
			}

		} finally {
			_log.debug("Operation time: " + (System.currentTimeMillis() - t));
		}
	}
	/**
	 * At least one attempt is always made, and the timeout is checked only after a failure with
	 * 200 ms between tries; a 1000 ms timeout allows about six attempts.
	 */
	private boolean sendKeyWithRetry(HardwareKey key, long timeout) {
		long now = System.currentTimeMillis();
		_log.debug("Key = " + key.name());
		while (!pressHardwareKey(key)) {
			_log.error("fail to send key, will retry soon");
			if (System.currentTimeMillis() - now > timeout) {
				_log.error("send key timeout");
				return false;
			}
			ThreadUtils.sleep(200);
		}
		return true;
	}

	@Override
	public boolean unlockDevice() {
		try {
			return "true".equals(execute(true, false, "unlock", true));
		} catch (Exception err) {
			_log.error("Failed to unlock device");
		}
		return false;
	}	

	@Override
	public boolean pressHardwareKey(HardwareKey key) {
		try {
			switch (key) {
			case BACK:
				return "true".equals(execute(true, true, "pressBack", true));

			case WAKE:
				return "true".equals(execute(true, true, "wakeUp", true));

			case ENTER:
				return "true".equals(execute(true, true, "pressEnter", true));

			case MENU:
				return "true".equals(execute(true, true, "pressMenu", true));

			case HOME:
				return "true".equals(execute(true, true, "pressHome", true));

			case DEL:
				return "true".equals(execute(true, true, "pressDelete", true));

			case DOWN:
				return "true".equals(execute(true, true, "pressDPadDown", true));

			case LEFT:
				return "true".equals(execute(true, true, "pressDPadLeft", true));

			case UP:
				return "true".equals(execute(true, true, "pressDPadUp", true));

			case RIGHT:
				return "true".equals(execute(true, true, "pressDPadRight", true));

			case RECENT_APPS:
				return "true".equals(execute(true, true, "pressRecentApps", true));

			case NOTIFICATION:
				return "true".equals(execute(true, true, "openNotification", true));

			case SETTINGS:
				return "true".equals(execute(true, true, "openQuickSettings", true));
			case SEARCH:
				return "true".equals(execute(true, true, "pressSearch", true));
			}
			throw new RuntimeException("Unsupported key: " + key);

		} catch (Exception err) {
			_log.warn("Problem sending key", err);
			return false;
		}
	}

	@Override
	public void waitForIdle() {
		try {
			execute(true, true, "waitForIdle", true);
		} catch (Exception ignored) {}
	}

	@Deprecated
	public void performSwipe(boolean zoomIn, int x, int y, int swipeLength) {
		performSwipeWithMode(zoomIn, false, x, y, swipeLength);
	}

	@Override
	public void performSwipeWithMode(boolean zoomIn, boolean horizontalMode, int x, int y, int swipeLength) {
		if (horizontalMode) {
			swipeHorizontal(zoomIn, x, y, swipeLength);
		} else {
			swipeVertical(zoomIn, x, y, swipeLength);
		}		
	}

	private void swipeVertical(boolean zoomIn, int x, int y, int swipeLength) {
		Point p1 = new Point(x, y - swipeLength);
		Point p2 = new Point(x, y);
		Point p3 = new Point(x, y + swipeLength);
		performTwoFingerSwipe(zoomIn, p1, p2, p3);
	}

	private void swipeHorizontal(boolean zoomIn, int x, int y, int swipeLength) {
		Point p1 = new Point(x - swipeLength, y);
		Point p2 = new Point(x, y);
		Point p3 = new Point(x + swipeLength, y);
		performTwoFingerSwipe(zoomIn, p1, p2, p3);
	}

	/**
	 * The parameter layout is the same as in performTwoPointerGesture, with the first pair in the
	 * c1e/c2e slots and the second pair in the c1s/c2s slots. For zoomIn the outer points p1 and
	 * p3 take the first pair and the centre fills both of the second; zoom-out swaps them. The
	 * duration is fixed at 10 and no reply is awaited.
	 */
	private void performTwoFingerSwipe(boolean zoomIn, Point p1, Point p2, Point p3) {
		String duration = "10";
		if (zoomIn) {
			execute(true, false, "performTwoPointerGesture", false, String.valueOf(p1.x), String.valueOf(p1.y), String.valueOf(p3.x), String.valueOf(p3.y), String.valueOf(p2.x), String.valueOf(p2.y), String.valueOf(p2.x), String.valueOf(p2.y), duration);
		} else {
			execute(true, false, "performTwoPointerGesture", false, String.valueOf(p2.x), String.valueOf(p2.y), String.valueOf(p2.x), String.valueOf(p2.y), String.valueOf(p1.x), String.valueOf(p1.y), String.valueOf(p3.x), String.valueOf(p3.y), duration);
		}		
	}

	@Override
	public String runAdbCommand(String... params) {
		return execute(true, false, "runADBCommand", true, params);		
	}

	@Override
	public void typeText(String key, int modifiers, boolean isSync) {
		String lcKey = key.toLowerCase();
		for (int i = 0; i < key.length(); i++) {
			if (lcKey.startsWith("{esc}", i)) {
				i += "{esc}".length() - 1;
				sendKeyWithRetry(HardwareKey.BACK, 1000);

			} else if (lcKey.startsWith("{wake}", i)) {
				i += "{wake}".length() - 1;
				pressHardwareKey(HardwareKey.WAKE);

			} else if (lcKey.startsWith("{pinchin}", i)) {
				continue;

			} else if (lcKey.startsWith("{enter}", i)) {
				i += "{enter}".length() - 1;
				sendKeyWithRetry(HardwareKey.ENTER, 1000);

			} else if (lcKey.startsWith("{f2}", i)) {
				i += "{f2}".length() - 1;
				sendKeyWithRetry(HardwareKey.MENU, 1000);

			} else if (lcKey.startsWith("{menu}", i)) {
				i += "{menu}".length() - 1;
				sendKeyWithRetry(HardwareKey.MENU, 1000);

			} else if (lcKey.startsWith("{script:", i) && lcKey.endsWith("}")) {
				String[] ar = key.substring("{script:".length(), key.length() - 1).split(",");
				String[] params = new String[ar.length - 1];
				System.arraycopy(ar, 1, params, 0, params.length);
				try {
					String res = execute(true, false, ar[0], true, params);
					_log.info("result: " + res);
					break;

				} catch (Exception err) {
					_log.error("Unable to execute: " + key, err);
					break;
				}

			} else if (lcKey.startsWith("{recent_apps}", i)) {
				i += "{recent_apps}".length() - 1;
				sendKeyWithRetry(HardwareKey.RECENT_APPS, 1000);

			} else if (lcKey.startsWith("{home}", i)) {
				// Waits for the UI to be idle both before and after HOME, so keys typed next act
				// on the settled screen.
				i += "{home}".length() - 1;
				waitForIdle();
				boolean res = sendKeyWithRetry(HardwareKey.HOME, 1000);
				if (!res) {
					_log.error("");
					ThreadUtils.sleep(500);                    
				}
				waitForIdle();
			} else if (lcKey.startsWith("{left}", i)) {
				i += "{left}".length() - 1;
				sendKeyWithRetry(HardwareKey.LEFT, 1000);

			} else if (lcKey.startsWith("{search}", i)) {
				i += "{search}".length() - 1;
				sendKeyWithRetry(HardwareKey.SEARCH, 1000);

			} else if (lcKey.startsWith("{right}", i)) {
				i += "{right}".length() - 1;
				sendKeyWithRetry(HardwareKey.RIGHT, 1000);

			} else if (lcKey.startsWith("{up}", i)) {
				i += "{up}".length() - 1;
				sendKeyWithRetry(HardwareKey.UP, 1000);

			} else if (lcKey.startsWith("{down}", i)) {
				i += "{down}".length() - 1;
				sendKeyWithRetry(HardwareKey.DOWN, 1000);

			} else if (lcKey.startsWith("{bksp}", i)) {
				i += "{bksp}".length() - 1;
				sendKeyWithRetry(HardwareKey.DEL, 1000);

			} else if (lcKey.startsWith("{volume_up}", i)) {
				i += "{volume_up}".length() - 1;
				try {
					pressKeyRepeat(DeviceKey.fromText("{volume_up}"), isSync, 1);
				} catch (Exception err) {
					_log.error("Failed to send " + key, err);
				}

			} else if (lcKey.startsWith("{volume_down}", i)) {
				i += "{volume_down}".length() - 1;
				try {
					pressKeyRepeat(DeviceKey.fromText("{volume_down}"), isSync, 1);
				} catch (Exception err) {
					_log.error("Failed to send " + key, err);
				}

			} else if (lcKey.startsWith("\b", i)) {
				// A run of backspaces is sent as one repeated key press; for "x\b\b\by" at i=1 the
				// repeat is 3 and typing resumes at y.
				try {
					int repeat = countRepeatedChars(key, i);
					i += repeat - 1;
					pressKeyRepeat(DeviceKey.fromText("\b"), isSync, repeat);
				} catch (Exception err) {
					_log.error("Failed to send " + key, err);
				}

			} else if (lcKey.startsWith("{paste}", i)) {
				i += "{paste}".length() - 1;
				try {
					pressKeyRepeat(DeviceKey.fromText("{paste}"), isSync, 1);
				} catch (Exception err) {
					_log.error("Failed to send " + key, err);
				}
				 // Paste, like switch below, ends the loop, so any characters after it are not
				 // typed.
				 break;
			} else if (lcKey.startsWith("{switch}", i)) {
				i += "{switch}".length() - 1;
				try {
					pressKeyRepeat(DeviceKey.fromText("{switch}"), isSync, 1);
				} catch (Exception err) {
					_log.error("Failed to send " + key, err);
				}
				 break;
			} else if (lcKey.startsWith("{notification}", i)) {
				i += "{notification}".length() - 1;
				sendKeyWithRetry(HardwareKey.NOTIFICATION, 1000);
			} else if (lcKey.startsWith("{settings}", i)) {
				i += "{settings}".length() - 1;
				sendKeyWithRetry(HardwareKey.SETTINGS, 1000);
			} else {
				// Single character
				try {
					boolean res = pressKeyRepeat(DeviceKey.fromText(key.substring(i, i + 1)), isSync, 1);
					_log.debug("KEY return " + res);
				} catch (Exception err) {
					_log.error("Failed to send " + key, err);
				}
			}
		}
	}

	/**
	 * Counts identical consecutive characters from start, minimum 1; "aaab" with start 0 gives 3.
	 */
	private int countRepeatedChars(String key, int start) {
		int i = start;
		for (; i < key.length() - 1 && key.charAt(i) == key.charAt(i + 1); i++);
		return i + 1 - start;
	}

	@Override
	public void setBlockInstructions(BlockInstractions instructions) {
		this.blockInstructions = instructions;
		String instBlockToDevice = null;
		Gson gson = new Gson();
		if (instructions == null) {
			execute(true, false, "appBlock", true, "");
		} else {
			instBlockToDevice = gson.toJson(instructions);
			_log.debug("instBlockToDevice = " + instBlockToDevice);
			execute(true, false, "appBlock", true, instBlockToDevice);
		}
	}

	@Override
	public void setBatteryMonitor(boolean monitor) {
		final String batteryTag = "BATTERY,";

		final String oldValue = batteryTags.get();
		final String newValue = batteryTags.updateAndGet(monitor ? t -> StringUtils.remove(t, batteryTag)
				: t -> t.contains(batteryTag) ? t : t + batteryTag);

		if (!newValue.contentEquals(oldValue)) {
			execute(true, false, "setTracedLogTags", true, newValue);
		}

		execute(true, false, "startBatteryMonitor", true);
	}

	@Override
	public void stopBatteryMonitor() {
		execute(true, false, "stopBatteryMonitor", true);
	}

	@Override
	public String getDeviceTime() {
		try {
			return execute(true, false, "getDeviceTime", true);
		} catch (Exception err) {
			_log.error("Failed to get device time", err);
		}

		return null;
	}

	@Override
	public OperationResult sendTextOperation(String type, int prevIdx, int prevCount, int idx, int count,
			String text) {
		String response = execute(true, false, "operate", true, "SEND_TEXT", type, String.valueOf(prevIdx), String.valueOf(prevCount), String.valueOf(idx), String.valueOf(count), EncryptUtils.toHex3(text));
		// The result is marked as an error when there is no reply or it starts with "ERROR:".
		return new OperationResult(response, response == null || response.startsWith("ERROR:"));
	}

	@Override
	public OperationResult swipeTextOperation(String type, int prevIdx, int prevCount, int idx, int count,
			String text) {
		String response = execute(true, false, "operate", true, "SWIPE_TEXT", type, String.valueOf(prevIdx), String.valueOf(prevCount), String.valueOf(idx), String.valueOf(count), EncryptUtils.toHex3(text));
		return new OperationResult(response, response == null || response.startsWith("ERROR:"));
	}

	@Override
	public boolean handleActionKey(KeyEvent event) {
		try {
			if (event.getKeyCode() == KeyEvent.VK_ALT) {
				return true;
			} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
				typeText("{enter}", 0, true);
			} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				typeText("{esc}", 0, true);
			} else if (event.getKeyCode() == KeyEvent.VK_HOME) {
				typeText("{home}", 0, true);
			} else if (event.getKeyCode() == KeyEvent.VK_F2) {
				typeText("{f2}", 0, true);
			}
		} catch (Exception err) {
			_log.error("Failed to send ActionKeyType event: ", err);
			return false;
		}

		return true;
	}
	
	/**
	 * The screen stream uses basePort itself, matching screenServerPort in buildLaunchParams.
	 */
	private Socket getScreenSocket() {
		return openForwardedSocket(basePort, screenForwardName);
	}

	/**
	 * A lookup failure is logged and rethrown unchanged; the socket is opened on the forwarded
	 * address.
	 */
	private Socket openForwardedSocket(int port, String forwardName) {
		InetSocketAddress address;
		try {
			address = forwarder.getPortAddress(-1, port, forwardName);
		} catch (InternalException err) {
			_log.error("Failed to get automator socket", err);
			throw err;
		}

		_log.debug("create port forward to automator: " + address);
		return forwarder.openSocket(address, 0);
	}

	/**
	 * Called before every startup attempt, so the retry in init launches with a new id and port
	 * rather than reusing ones that may still be held.
	 */
	private void initIdentity() {
		id = UUID.randomUUID().toString();
		basePort = AndroidDeviceUtils.findFreePortOnDevice(deviceBridge,true);
	}

	@Override
	public void setQuality(int quality) {
		if (settings != null) {
			settings.setQuality(quality);	
		}
		execute(true, false, "screenQuality", true, String.valueOf(quality));
	}

	@Override
	public void setImageScaleRate(int imageRate) {
		execute(true, false, "setImageScaleRate", true, String.valueOf(imageRate));
	}

	@Override
	public void setWindowSize(int windowSize) {
		execute(true, false, "windowSize", true, String.valueOf(windowSize));
	}

	@Override
	public void setScreenDeltaDelay(int screenRate) {
		execute(true, false, "screenDeltaDelay", true, String.valueOf(screenRate));
		screenCollector.setRunMode(ScreenRunMode.RUN);
	}

	@Override
	public void setSimpleSwipe(boolean isSimple) {
		simpleSwipe = isSimple;
	}

	/**
	 * Always returns null after logging an error.
	 */
	@Override
	public String getDeviceProp(UiAutomatorDeviceProp prop) {
		_log.error("getDeviceProp is not supported from the old UiAutomator");
		return null;
	}
}
