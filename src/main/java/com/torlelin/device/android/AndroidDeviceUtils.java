/*
 * Static helpers that drive adb and Android shell commands for a device: building and running adb
 * command lines, installing and removing APKs, listing packages and processes, reading the focused
 * window, parsing Android version strings and picking free TCP ports. Most device calls go through
 * an AdbExecutor passed in by the caller, while runAdb, execAdb and clearAdbForwarding build the
 * raw command line for the adb binary under the application base directory's bin/adb folder. Two
 * pieces of static state are shared by all callers: the cached MD5 of the local UIAutomator jar
 * and the list of ports handed out by findAndReserveFreePort. Most failures are logged and turned
 * into null, false, an empty string or a message string; findFreePortOnDevice,
 * findAndReserveFreePort, getPortAddress and getAndroidVersion throw instead.
 */
package com.torlelin.device.android;

import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommandOptions;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsystem.utils.FileUtils;

import org.apache.log4j.Logger;

public class AndroidDeviceUtils {
	
	public final static String VERSION_DOWNGRADE_ERROR = "INSTALL_FAILED_VERSION_DOWNGRADE";
	/**
	 * Five minutes in milliseconds; findFreePortOnDevice keeps retrying until this much time has
	 * passed.
	 */
	public final static long TIMEOUT = 300000;
	private static Logger _log = Logger.getLogger(AndroidDeviceUtils.class);
	private static final long MINUTE_TIMEOUT = 60 * 1000;
	private static final String[] REMOVE_FORWARDS_ARGS = new String[] { "forward", "--remove-all" };
	private static final long INSTALL_TIMEOUT = 4 * MINUTE_TIMEOUT;
	/**
	 * Filled by the first successful getUiAutomatorMd5 call and then kept for the rest of the
	 * JVM's life.
	 */
	private static String uiAutomatorMd5 = null;
	private static String uiAutomatorJarName = "UIAutomator.jar";
	private static String uiAutomatorApkName = "uiautomator.test.apk";
    /**
     * Device folder where getRemoteUiAutomatorMd5 expects the pushed UIAutomator jar.
     */
    private static final String DEVICE_TEMP_DIR = "/data/local/tmp/";
	
	public static String runAdb(String serial, long timeout, String... args) {
		return execAdb(getAdbPath(), serial, timeout, args);
	}
	
	/**
	 * Builds "adb args..." when there is no serial, otherwise "adb -s serial args...". For
	 * example, serial "emulator-5554:1" with args {"devices"} becomes {adb, -s, emulator-5554,
	 * devices}. The process runs with adb's own folder as its working directory. The output is
	 * returned unchanged, and the debug log shows only the first argument and the first output
	 * line.
	 */
	public static String execAdb(String adbPath, String serial, long timeout, String... args){
		File adbFile = new File(adbPath);
        String[] command = null;
        if (serial == null || serial.isEmpty()) {
            command = new String[args.length + 1];
            System.arraycopy(args, 0, command, 1, args.length);
            command[0] = adbPath;
            _log.debug("Execute: " + command[1]);
        } else {
            if (serial.startsWith("emulator-")) {
                // emulator serials are passed without any ':' suffix
                int index = serial.indexOf(":");
                if (index > 0) {
                    serial = serial.substring(0, index);
                }
            }
            command = new String[args.length + 3];
            System.arraycopy(args, 0, command, 3, args.length);
            command[0] = adbPath;
            command[1] = "-s";
            command[2] = serial;
            _log.debug("Execute: " + command[3]);
        }
        String result = InstrumentationUtils.executeCommand(
                adbFile.getParentFile(), timeout, command).result;
        if (result != null && !result.trim().isEmpty()) {
            _log.debug("Execute Done: " + result.trim().split("\n")[0]);
        } else {
            _log.debug("Execute Done.");
        }
        return result;
	}

	/**
	 * A failed hash returns null without caching anything, so the next call tries again.
	 */
	public static String getUiAutomatorMd5(){
		if (uiAutomatorMd5 != null)
			return uiAutomatorMd5;
		final File uiAutomatorJar = getUiAutomatorJarFile();
		try {
			uiAutomatorMd5 = FileUtils.getMD5(uiAutomatorJar);
		} catch (Exception e) {
			return null;
		}
		return uiAutomatorMd5;
	}
	
	public static String getRemoteUiAutomatorMd5(AdbExecutor adb){
		String md5 = null;
		try {
            // Runs md5 on the device with a 1-second timeout and keeps the first
            // whitespace-separated token of the output as the hash.
            md5 = adb
                    .run(
                            1000,
                            CommandOptions.getDefault(),
                            "shell",
                            "md5",
                            DEVICE_TEMP_DIR + uiAutomatorJarName)
                    .split("\\s+")[0];
            // Drops one leading '0' character from the device hash before it is returned; if the
            // command fails, md5 stays null and null is returned.
            if (md5.startsWith("0")) {
                md5 = md5.substring(1);
            }
		} catch (Exception e) {
			_log.error("Can't run uiautomator md5 on the device", e);
		}
		return md5;
	}
	
	/**
	 * The device's "netstat -an" text is fetched until one fetch succeeds, and then reused. Each
	 * pass asks the OS for a free local port and accepts it only when its number does not appear
	 * anywhere in that text; with reserveNeighborPorts, port+1 and port+2 must be absent too.
	 * Because the check is a plain substring test, port 5037 is rejected if "50371" appears in the
	 * text. The loop has no pause and throws InternalException after TIMEOUT.
	 */
	public static int findFreePortOnDevice(AdbExecutor deviceAdb, boolean reserveNeighborPorts){
		final long started = System.currentTimeMillis();
		String netstatText = null;
		int result = -1;
		do {
			if (netstatText == null) {
				try {
					netstatText = deviceAdb.run(30000,CommandOptions.getDefault(),"shell", "netstat", "-an");
				} catch (IOException e) {
					_log.error("Exception caught", e);
				}
			}
			try {
				// If this throws, result keeps its previous value, which is -1 on the first pass.
				result = findFreePort();
			} catch (Exception e) {
				_log.warn("cannot find free port", e);
			}
			if(netstatText != null
					&& !netstatText.contains(String.valueOf(result))
					&& (!reserveNeighborPorts || (!netstatText.contains(String.valueOf(result+1)) && !netstatText.contains(String.valueOf(result+2)))))
				return result;
			
		}while((System.currentTimeMillis() - started) < TIMEOUT); 
		
		throw(new InternalException(null, "findFreePort operation got timed-out", InternalException.OPERATION_FAILURE));
	}
	
	/**
	 * Binding to port 0 lets the OS pick a free port; the socket is closed before returning, so
	 * nothing keeps that port reserved.
	 */
	public static int findFreePort() throws IOException {
		ServerSocket serverSocket = new ServerSocket(0);
		int port = serverSocket.getLocalPort();
		serverSocket.close();
		return port;
	}
	
	/**
	 * True only when the process listing contains the package name; an IOException from the
	 * listing gives false.
	 */
	public static boolean isProcessRunning(AdbExecutor adb, String packageName, DeviceInfo deviceInfo){
		try {
			final String result = listProcesses(adb, packageName, deviceInfo);
			if(result != null && !result.isEmpty() && result.contains(packageName))
				return true;
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	/**
	 * Above SDK 18, ps output is piped through grep on the device, with "-e " added when
	 * useAllProcesses is set and an empty argument otherwise. On SDK 18 and lower, the name is
	 * passed to ps as a filter argument.
	 */
	private static String listProcesses(AdbExecutor adb, String processName,
			DeviceInfo di) throws IOException {
        if (di.getSdk() > 18) {
            return adb
                    .run(2 * MINUTE_TIMEOUT,
                            "shell",
                            "ps",
                            (di.useAllProcesses() ? "-e " : ""),
                            "|",
                            "grep",
                            processName);
        } else {
            return adb.run(2 * MINUTE_TIMEOUT, "shell",
                    "ps", processName);
        }
	}

	/**
	 * The second whitespace token of the ps output is taken as the PID, from the first line only
	 * (after the header row that ps prints on SDK 18 and lower).
	 * That PID is killed, then there is a 300 ms pause. "am kill" runs whether or not a PID was
	 * found. Any error is logged and not rethrown.
	 */
	public static void killUiAutomatorProcess(AdbExecutor adb, String packageName,
			DeviceInfo deviceInfo) {
        int pid = -1;
        try {
            final String result = listProcesses(adb, packageName,
            		deviceInfo);
            _log.info("found uiautomator process - " + result);
            if (result != null && !result.isEmpty()) {
                String[] contents = result.replaceFirst("^USER\\s[^\\n]*", "").trim().split("\\s+");
                if (contents != null && contents.length > 2) {
                    // A non-numeric second token throws here, and the catch below then also skips
                    // "am kill".
                    int fetchedPid = Integer.parseInt(contents[1]);
                    _log.info("old uiautomator process is " + fetchedPid);
                    if (fetchedPid > 0) {
                        adb.run("shell", "kill", contents[1]);
                        ThreadUtils.sleep(300);
                    }
                }
            }
            adb.run("shell", "am", "kill", packageName);
        } catch (Exception e) {
            _log.error("Failed to kill package " + packageName, e);
        }
		
	}
	/**
	 * Returns null on success and an error text otherwise. allowDowngrade adds "-d -r", and a null
	 * timeout falls back to 4 minutes. Empty output or output containing "Success" counts as
	 * success. Otherwise the text inside "Failure [...]" is returned: "Failure
	 * [INSTALL_FAILED_VERSION_DOWNGRADE]" yields that code plus the note about debuggable
	 * packages. Output with no such bracket, null output and exceptions all yield a generic
	 * "Failed to install application" message.
	 */
	public static String installApk(AdbExecutor adb, String apkFileLocation, boolean allowDowngrade, Long timeout){
		try {
			String result = null;
			long timeoutToUse = timeout != null ? timeout : INSTALL_TIMEOUT; 
			if (allowDowngrade) {
				result = adb.run(timeoutToUse, "install", "-d", "-r",
						apkFileLocation);
			} else {
				result = adb.run(timeoutToUse, "install", apkFileLocation);
			}
			if(result == null) return "Failed to install application";
			if(result.trim().isEmpty() || result.contains("Success")) return null;
			Pattern pattern = Pattern.compile("Failure\\s+\\[(.*)\\]");
			Matcher matcher = pattern.matcher(result);
			if(!matcher.find()) return "Failed to install application";
			String cause = matcher.group(1);
			if(cause.contains(VERSION_DOWNGRADE_ERROR))
				cause += ". Version downgrade is allowed on debuggable packages only.";
			_log.error("Got error when trying to install apk: " + cause);
			return cause;
		} catch (Exception e) {
			_log.error("Exception caught when trying to install apk: ", e);
			return "Failed to install application " +  e.getMessage();
		}
	}

	/**
	 * "pkg/.Activity" is reduced to "pkg". "-k " is added only when keepData is set. The whole
	 * pm command goes to the shell as a single argument.
	 */
	public static String uninstallApk(AdbExecutor adb, String aut, boolean keepData){
		if(aut != null && aut.contains("/"))
			aut = aut.split("/")[0];
		String keepDataString = "";
		if(keepData)
			keepDataString="-k ";
		String command = "pm uninstall " + keepDataString + aut;
		try {
			// Returns pm's raw output as is; on an exception it returns a message string instead
			// of throwing.
			return adb.run(1 * MINUTE_TIMEOUT, "shell", command);
		} catch (Exception e) {
			_log.debug("adb shell pm uninstall command " + command + " failed", e );
			return "Failed to uninstall application " + e.getMessage();
		}
	}
	
	/**
	 * Runs "pm list packages -f" with a 10-second timeout (MINUTE_TIMEOUT / 6), adding "-3" when
	 * systemPackages is false. Each entry looks like "package:/path/base.apk=com.example", and the
	 * text after its last '=' is kept. Returns null if adb fails; if parsing throws partway, the
	 * packages collected so far are returned.
	 */
	public static List<String> listInstalledPackages(AdbExecutor adb, boolean systemPackages) {
		List<String> packages = new ArrayList<String>();
		String result;
		String option = "";
		try {
			if (systemPackages){
				result = adb.run(MINUTE_TIMEOUT / 6, "shell", "pm", "list", "packages", "-f");
			}else{
				result = adb.run(MINUTE_TIMEOUT / 6, "shell", "pm", "list", "packages", "-f", "-3");
			}
		} catch (Exception e) {
			_log.error("Exception caught", e);
			return null;
		}
		try {
			final String[] contents = result.split("package:");
			for (String content : contents) {
				if(content.startsWith("/") 
						&& content.indexOf('=') >= 0){
					// Entries whose APK path ends in "test-1.apk" are left out of the list.
					if(content.split("=")[0].endsWith("test-1.apk"))
						continue;
					String[] split = content.split("=");
					packages.add(split[split.length - 1].trim());
				}
			}
		} catch (Exception e) {
			_log.error("Exception caught", e);
		}
		
		return packages;
	}
	/**
	 * Manual entry point that lists the third-party packages of one fixed device through the adb
	 * binary at a fixed path.
	 */
	public static void main(String[] args) {
		List<String> packages = listInstalledPackages(new AdbDevice("0112cde72a7ac86c", "C:\\workspace\\cloud-product\\experi-forward\\cloudagent-impl\\bin\\adb\\adb.exe"), false);
		System.out.println("Number of apps found: " + packages.size());
		for(String app : packages)
			System.out.println("App: " + app);
	}

	/**
	 * Keeps the text before the first '/', so "com.app/.Main" becomes "com.app"; a null argument
	 * throws.
	 */
	public static String extractPackageName(String aut){
		if(aut.contains("/"))
			return aut.split(Pattern.quote("/"))[0];
		return aut;
	}
	/**
	 * Tries a device-side grep for mCurrentFocus up to two times, 50 ms apart. If the text has no
	 * '}', it reads the full window dump and joins the mCurrentFocus line with the following lines
	 * up to the first '}'. It then takes the text after the first '{' and returns the first
	 * space-separated token that contains '}', cut at that brace. For example,
	 * "mCurrentFocus=Window{41a2 u0 com.app/com.app.Main}" gives "com.app/com.app.Main". Any error
	 * is logged and gives an empty string.
	 */
	public static String getFocusedApp(AdbExecutor adb) {
		String currentFocus = "";
		String app = "";
		try {
			int attempts = 2, timeout = 50;
			for (int i = 0; i < attempts; ++i) {
				currentFocus = adb.run(300, "shell", "dumpsys", "window",
						"windows", "|", "grep", "mCurrentFocus");
				if (!currentFocus.contains("grep: not found") && !currentFocus.equals(""))
					break;
				Thread.sleep(timeout);
			}
			if (!currentFocus.contains("}")) {
				currentFocus = "";
				final String allWindows = adb.run(300, "shell", "dumpsys",
						"window", "windows");
				final List<String> windowLines = new ArrayList<String>(
						Arrays.asList(allWindows.split("\n")));
				boolean windowFocusDetected = false;
				for (String windowLine : windowLines) {
					if (windowFocusDetected) {
						if (windowLine.contains("}")) {
							windowLine = windowLine.substring(0, windowLine.indexOf('}') + 1);
							windowFocusDetected = false;
						}
						currentFocus += " " + windowLine.trim();
					}
					if (windowLine.trim()
							.startsWith("mCurrentFocus")) {
						windowFocusDetected = true;
						currentFocus = windowLine.trim();
						if (windowLine.contains("}"))
							windowFocusDetected = false;
					}
				}
			}
			// A string without '{' is turned into an exception here, so the method falls back to
			// returning an empty app name.
			String[] split = currentFocus.split(Pattern.quote("{"));
			if (split.length <= 1) {
				throw new InternalException(null, "Expected { is not found in focused app string: " + currentFocus, InternalException.INTERNAL_ERROR);
			}
			split = split[1].split(" ");
			final List<String> parts = new ArrayList<String>(Arrays.asList(split));
			for (String part : parts) {
				if (!part.contains("}"))
					continue;
				app = part.substring(0, part.indexOf('}'));
				break;
			}
			_log.debug("app=" + app);
		} catch (Exception e) {
			_log.error("Failed to get current app data", e);
		}
		return app;
	}

	/**
	 * Dotted versions are read as "major.minor": "4.4.2" gives 4.4 and "4.4W" gives 4.4 once the
	 * 'W' is removed. If that number does not parse, only the major part is used (or 4.4 if that
	 * fails too). A version with no dot goes to parseVersionNames, so "10" gives 10.0 and "N"
	 * gives 6.5.
	 */
	public static double parseAndroidVersion(String version) {
		double androidVersion = 0;
		final String[] versionNumbers = version.split("\\.");
		if (versionNumbers.length > 1) {
			try {
				// drop 'w'/'W' letters from the minor part
				if (versionNumbers[1].toLowerCase().contains("w")) {
					versionNumbers[1] = versionNumbers[1].replaceAll("[Ww]", "");
				}
				androidVersion = Double.valueOf(versionNumbers[0] + "." + versionNumbers[1]);
			} catch (NumberFormatException e) {
				androidVersion = parseVersionNumber(versionNumbers);
			}
		} else {
			androidVersion = parseVersionNames(versionNumbers);
		}
		return androidVersion;
	}
	
	public static File getUiAutomatorJarFile(){
		return new File(getAdbBinDir(), uiAutomatorJarName);
	}
	
	public static File getUiAutomatorApkFile(){
		return new File(getAdbBinDir(), uiAutomatorApkName);
	}
	/**
	 * Asks the forwarder for a forward with local port -1 to remotePort; any failure is rethrown
	 * as a RuntimeException.
	 */
	public static InetSocketAddress getPortAddress(PortForwarder pf, int remotePort,
			String name) {
		InetSocketAddress address;
		try {
			address = pf.forward(-1, remotePort, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		_log.info("will use " + name + " port: " + address);
		return address;
	}
	
	public static String getChromeDriverPath(){
		final String dir = getAdbBinDir();
		// Only macOS gets the driver binary without the .exe suffix; the path is joined with '/'
		// on every OS.
		if (OsUtils.isOsx()) {
			return dir + "/chrome-driver/experi_chromedriver";
		} else {
			return dir + "/chrome-driver/experi_chromedriver.exe";
		}
		
	}
	
	public static String getAdbPath(){
		final String dir = getAdbBinDir();
		// Any OS other than macOS gets "adb.exe".
		if(OsUtils.isOsx()){
			return dir + File.separator + "adb";
		}else {
			return dir + File.separator + "adb.exe";
		}
	}
	
	/**
	 * Resolves to the absolute path of <application base dir>/bin/adb, the folder that the adb,
	 * UIAutomator and chrome-driver paths are built from.
	 */
	public static String getAdbBinDir() {
		return new File(new File(
				com.torlelin.config.Settings.getApplicationBaseDir(), "bin"),
				"adb").getAbsolutePath();
	}

	/**
	 * While the release property is missing, it waits up to three times, 500 ms apart, so about
	 * 1.5 s at most; the same waits happen when dev is null. If the property is still missing it
	 * assumes 4.2. Any exception is wrapped in an InternalException of type DEVICE_INTERACTION.
	 */
	public static double getAndroidVersion(AndroidDevice dev) {
		try {
			for (int i = 0; i < 3 && (dev == null ||
					dev.getProperty(AndroidProp.VERSION_RELEASE.get()) == null); i++) {
				ThreadUtils.sleep(500);
			}
			double version;
			if (dev != null && dev.getProperty(AndroidProp.VERSION_RELEASE.get()) != null) {
				version = AndroidDeviceUtils.parseAndroidVersion(dev
						.getProperty(AndroidProp.VERSION_RELEASE.get()));
			} else {
				_log.error("Could not identify device version will assume 4.2");
				version = 4.2d;
			}
			return version;
		} catch (Exception e) {
			throw new InternalException(e, "Failed to get Android OS version", InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * "NMR1" gives 7.05. A name of letters L..Z maps by its first letter to 4.5 plus its distance
	 * from L, so L=4.5, M=5.5, N=6.5 and O=7.5. Anything else is parsed as a number.
	 */
	private static double parseVersionNames(String[] versionNumbers) {
		double version = 4.5;
        double nougatMr1Version = 7.05;
		double androidVersion;
		String versionName = versionNumbers[0];
		Map<String, Double> map = new HashMap<String, Double>();
		if (versionName.equals("NMR1")) {
            androidVersion = nougatMr1Version;
		} else if (versionName.matches("[L-Z]+\\.?")) {
			for (char c = 'L'; c <= 'Z'; ++c) {
				map.put("" + c, version++);
			}
			androidVersion = map.get(versionName.substring(0, 1));
		} else {
			androidVersion = parseVersionNumber(versionNumbers);
		}
		return androidVersion;
	}

    /**
     * Only the first element is parsed; a value that does not parse gives 4.4.
     */
    private static double parseVersionNumber(String[] versionNumbers) {
        double version = 0.0d;
        try {
            version = Double.valueOf(versionNumbers[0]);
        } catch (Exception e) {
            _log.warn("Failed to get version " + version, e);
            _log.warn("Will assume device version 4.4");
            version = 4.4;
        }
        return version;
    }
	
	/**
	 * Ports already handed out by findAndReserveFreePort; it is only read and written inside that
	 * synchronized method, and entries are only ever added.
	 */
	private static List<Integer> usedPorts = new ArrayList<Integer>();

	/**
	 * Asks the OS for free ports until one is not already in usedPorts, then records it and
	 * returns it. The socket is closed by try-with-resources before returning, so the port is only
	 * marked in the list, not held. An IOException becomes an InternalException.
	 */
	public static synchronized Integer findAndReserveFreePort() {
		int port = 0;
		try {
			while (true) {
				try (ServerSocket socket = new ServerSocket(0)) {
					port = socket.getLocalPort();
				} catch (IOException e) {
					throw e;
				}
				if (usedPorts.contains(port)) {
					_log.debug("the port " + port
							+ " is already busy, will try again");
					continue;
				}
				usedPorts.add(port);
				break;
			}
		} catch (IOException e) {
			String message = "Can not found free port";
			_log.error(message, e);
			throw new InternalException(e, message, InternalException.INTERNAL_ERROR);
		}
		return port;
		
	}
	public static void clearAdbForwarding() {
		try {
			// Runs "adb forward --remove-all" without a serial; any failure is only logged.
			execAdb(getAdbPath(), null, 0, REMOVE_FORWARDS_ARGS);
		} catch (Exception e) {
			_log.warn("Failed to clear adb forwarding", e);
		}
		
	}

	/**
	 * Expects a "versionName=X" line and returns the text after the first '=', without newlines.
	 * Null output or output without '=' (the package is not installed) gives "11.1".
	 */
	public static String getAppVersionName(String autoName, AdbExecutor deviceBridge) {
		final long timeout = 2 * 1000;
		String version = null;
		String[] command = new String[] {"shell", "dumpsys", "package", autoName, "|", "grep", "versionName"};
		version = deviceBridge.run(timeout, command);
		if (version != null && version.contains("=")) {
			// For "versionName=1.2.3\n" this gives "1.2.3".
			version = version.split("=")[1].replace("\n", "");
		} else {
			// default version name
			 return "11.1";
		}
		return version;
	}

	/**
	 * Uses a 2-second timeout and looks for the UIAutomator test package anywhere in the
	 * instrumentation list.
	 */
	public static boolean isUiAutomatorInstalled(AdbExecutor deviceBridge) {
		String ret = deviceBridge.run(2000, "shell","pm","list", "instrumentation");
		if (ret != null && ret.contains("com.torlelin.uiautomator.test")) {
			return true;
		}
		return false;
	}
	public static void forceStopApp(String packageName, AdbExecutor deviceBridge) {
		try {
			deviceBridge
			.run("shell", "am",
					"force-stop", packageName);
		} catch (IOException e) {
			_log.error("Failed to stop " + packageName, e);
		}
	}
	/**
	 * Uses a 1.5-second timeout; a failure is only logged.
	 */
	public static void clearAppData(AdbExecutor deviceBridge, String aut) {
		try {
			deviceBridge.run(1500, "shell", "pm", "clear", aut);
		} catch (Exception e) {
			_log.error("Failed to clear " + aut + " state", e);
		}
	}
	/**
	 * True only when the boot-completed value trims to "1". If the system property lookup throws,
	 * it reads "getprop sys.boot_completed" through the shell instead. A null provider, or both
	 * lookups failing, gives false.
	 */
	public static boolean isDeviceBooted(AndroidDevice provider) {
		if (provider != null) {
			String bootMode = "";
			try {
				bootMode = provider.getSystemProperty(AndroidSystemProp.BOOT_MODE_COMPLETE.get());
			} catch (Exception e) {
				_log.trace("Failed to get idevice's boot mode", e);
				try {
					bootMode = provider.execShell("getprop sys.boot_completed", 10000);
				} catch (Exception e2){
					_log.trace("Failed to get device's boot mode via adb", e2);
				}
			}
			return bootMode != null && bootMode.trim().equals("1");
		}
		return false;
	}
}
