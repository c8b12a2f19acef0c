/*
 * Finds, inspects, copies, starts and stops Android emulators and their AVD definitions, using
 * environment variables, the AVD folder on disk, the SDK emulator program and adb. AVD data comes
 * from the per-AVD .ini file and the config.ini in its content folder, both parsed by
 * readProperties. startEmulator reserves an even/odd port pair, launches the emulator without a
 * window, and records the instance under its adb name. stopEmulator and stopEmulatorByName use
 * that record to kill the process and free the ports. Port reservations, the instance map and the
 * cached thread pool are static state shared by every caller.
 */
package com.torlelin.device.android.emulator;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.OsDetector;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.executor.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.log4j.Logger;

public class EmulatorUtils {

	static Logger _log = Logger.getLogger(EmulatorUtils.class);

	/**
	 * Path constants begin with a slash and are appended directly to ANDROID_HOME,
	 * ANDROID_SDK_HOME or the home folder, with no separator added in between.
	 */
	public static final String USER_HOME_PROPERTY = "user.home";
	public static final String ANDROID_SDK_HOME_ENV = "ANDROID_SDK_HOME";
	public static final String AVD_RELATIVE_PATH = "/.android/avd";
	public static final String ANDROID_HOME_ENV = "ANDROID_HOME";
	public static final String EMULATOR_EXE_PATH = "/tools/emulator.exe";
	public static final String EMULATOR_PATH = "/tools/emulator";
	public static final String AVDMANAGER_BAT_PATH = "/tools/bin/avdmanager.bat";
	public static final String AVDMANAGER_PATH = "/tools/bin/avdmanager";
	public static final String USER_PROFILE_ENV = "USERPROFILE";

	/**
	 * First console port of the emulator range; each instance takes this even port plus the odd
	 * port after it.
	 */
	public static final int basePort = 5554;

	/**
	 * Only the write lock is ever taken, so reserving and releasing ports run one at a time and
	 * the check-then-add on a pair cannot interleave.
	 */
	private static ReadWriteLock lock = new ReentrantReadWriteLock(false);

	/**
	 * Holds both ports of every pair handed out by reservePortPair until releasePortPair removes
	 * them.
	 */
	private static Set<Integer> usedPorts = new ConcurrentSkipListSet<Integer>();

	/**
	 * Keyed by the device's adb name; filled by startEmulator, emptied by stopEmulator, and read
	 * by stopEmulatorByName and getRunningEmulators.
	 */
	private static Map<String, EmulatorInstance> instancesByAdbName = new ConcurrentHashMap<String, EmulatorInstance>();

	/**
	 * Cached pool that runs the process output readers and the tasks in main; its threads take the
	 * given name prefix.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("EmulatorExecutor-"));

	/**
	 * Makes getAvdInstances log a missing AVD folder once per JVM instead of on every call.
	 */
	private static boolean avdListWarned = false;

	private static final boolean debugEnabled = false;

	/**
	 * True only when the path exists and is a directory; a missing path gives false, not an
	 * exception.
	 */
	public static boolean isDirectory(String file) {
		File dir = new File(file);
		return (dir.exists() && dir.isDirectory());
	}

	/**
	 * True only for an existing regular file that the JVM may execute.
	 */
	public static boolean isExecutable(String file) {
		File f = new File(file);
		return (f.exists() && f.isFile() && f.canExecute());
	}

	/**
	 * Leaves an empty console auth token file in the home folder, truncating any token already in
	 * it.
	 */
	private static void createAuthTokenFile() {
		if (!OsDetector.isWindows()) {
			File authToken = getAuthTokenFile();
			if(authToken == null) {
				return;
			}
			// Opening a PrintWriter on the file creates it or cuts it to zero length; a failure to
			// open is ignored.
			try (PrintWriter out = new PrintWriter(authToken)) {
				// Nothing to do, merely creating an empty file
			} catch (FileNotFoundException e) {
			}
		} else {
			Runtime runtime = Runtime.getRuntime();
			// On Windows the shell redirect of nul does the truncation; Sysnative lets a 32-bit
			// JVM reach the 64-bit cmd.exe. The command is started but not waited for.
			String cmd = "c:\\Windows\\Sysnative\\cmd.exe /c type nul > " + getAuthTokenPath();
			_log.debug("Going to executre system command: " + cmd);
			try {
				runtime.exec(cmd);
			} catch (IOException e) {
				_log.error("Error executing command " + cmd + ":" + e.getMessage());
			}
		}
	}

	/**
	 * Home is USERPROFILE on Windows and the user.home property elsewhere; returns null when that
	 * value is unset.
	 */
	private static File getAuthTokenFile() {
		File authToken = null;
		String home = null;
		if (OsDetector.isWindows()) {
			home = System.getenv(USER_PROFILE_ENV);
		} else {
			home = System.getProperty(USER_HOME_PROPERTY);
		}
		if (home == null) {
			return null;
		}
		authToken = new File(home, ".emulator_console_auth_token");
		return authToken;
	}

	/**
	 * Builds the same location as getAuthTokenFile, but as a string for the Windows shell command.
	 */
	private static String getAuthTokenPath() {
		String home = null;
		if (OsDetector.isWindows()) {
			home = System.getenv(USER_PROFILE_ENV);
		} else {
			home = System.getProperty(USER_HOME_PROPERTY);
		}
		if (home == null) {
			return null;
		}
		return home + File.separator + ".emulator_console_auth_token";
	}

	/**
	 * Talks straight to the emulator console on the given port: reads the first line of the token
	 * file, then sends auth, kill and exit. Every failure is logged and the method returns without
	 * throwing.
	 */
	private static void sendKillToEmulator(int port) {

		File authToken = getAuthTokenFile();
		if (authToken == null) {
			_log.warn("Could not find .emulator_console_auth_token file");
			return;
		}
		String token = null;
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(authToken))) {
			token = bufferedReader.readLine();
		} catch (IOException e) {
			_log.error("Could not read auth token .emulator_console_auth_token file. " + e.getMessage());
			return;
		}

		// An empty token is only logged; the commands are still sent, just without the auth line.
		if (token == null || token.trim().isEmpty()) {
			_log.warn("authToken file at " + authToken.getAbsolutePath() + " is empty");
		}

		try (
			Socket socket = new Socket("localhost", port);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		) {
			try {
				// Each command ends in a carriage return before println adds the line separator,
				// which gives the CRLF endings a telnet-style console expects.
				if (token != null && token.trim().isEmpty() == false) {
					out.println("auth " + token + "\r");
				}
				out.println("kill\r");
				out.println("exit\r");
			} catch (Exception e) {
				_log.error("Error during send kill to emulator on port " + port + " " + e.getMessage());
			}
			finally {
				try {
					out.close();
					in.close();
				}
				catch(Exception e) {
					// no need to do anything
				}
			}

		} catch (IOException e) {
			_log.error("Could not open telnet to emulator on port " + port + " " + e.getMessage());
		}
	}

	/**
	 * Get ~/.android/avd directory under home folder, or under ANDROID_SDK_HOME.
	 * @throws RuntimeException Thrown if no such folder found
	 */
	public static String getAvdDirectory() {
		// ANDROID_SDK_HOME wins only when its avd subfolder really exists; otherwise the home
		// folder is tried next instead of failing.
		String myAndroidHome = System.getenv(ANDROID_SDK_HOME_ENV);
		if(myAndroidHome != null && isDirectory(myAndroidHome + AVD_RELATIVE_PATH)) {
			return myAndroidHome + AVD_RELATIVE_PATH;
		}
		String home = System.getProperty(USER_HOME_PROPERTY);
		if(home==null) {
			throw new RuntimeException("Could not return AVD folder: No home dir is defined for user");
		}
		if(isDirectory(home + AVD_RELATIVE_PATH)) {
			return home + AVD_RELATIVE_PATH;
		}
		throw new RuntimeException("Could not return AVD folder: no " + ANDROID_SDK_HOME_ENV + " environment variable is defined and no avd folder under home dir");
	}

	/**
	 * Returns null instead of throwing when the file cannot be read or parsed, and callers check
	 * for that null.
	 */
	private static Properties readProperties(File iniFile) {
		Properties props = new Properties();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile)))) {
			// Properties.load treats a backslash as an escape, so every backslash becomes a
			// forward slash first; without this a Windows path such as C:\avd would lose its
			// separators.
			String content = IOUtils.toString(reader).replace("\\", "/");
			props.load(new StringReader(content));
		}
		catch(Exception e) {
			_log.error("Could not read " + iniFile.getName() + " file to Properties", e);
			return null;
		}
		return props;
	}

	private static void writeProperties(File iniFile, Properties props) throws FileNotFoundException {
		// Reverses the slash change made by readProperties, but only on Windows; it rewrites the
		// values in the caller's Properties object itself.
		if(OsDetector.isWindows()) {
			// Restore Windows path separators
			for(String p: props.stringPropertyNames()) {
				props.replace(p, props.getProperty(p).replace("/", "\\"));
			}
		}

		// Writes raw key=value lines with no escaping, so the backslashes restored above stay as
		// they are. Line order follows stringPropertyNames, not the source file.
		FileOutputStream fos = new FileOutputStream(iniFile);
		PrintWriter pw = new PrintWriter(fos);
		for(String p: props.stringPropertyNames()) {
			pw.println(p + "=" + props.getProperty(p));
		}
		pw.close();
	}

	/**
	 *
	 * @return The path of the emulator program under ANDROID_HOME, or null if ANDROID_HOME is not set
	 */
	public static String getEmulatorPath() {
		// Returns null when ANDROID_HOME is unset, but throws when it is set and the emulator
		// binary there is missing or not executable.
		String emulator = null;
		String androidHome = System.getenv(ANDROID_HOME_ENV);
		if(androidHome != null) {
			emulator = androidHome + (OsDetector.isWindows() ? EMULATOR_EXE_PATH : EMULATOR_PATH);
			if(!isExecutable(emulator)) {
				throw new RuntimeException("Could not find emulator program under " + ANDROID_HOME_ENV + " environment variable");
			}
		}
		return emulator;
	}

	/**
	 * Same rules as getEmulatorPath, using the avdmanager script (.bat on Windows) under
	 * tools/bin.
	 */
	public static String getAvdManagerPath() {
		String avdManager = null;
		String androidHome = System.getenv(ANDROID_HOME_ENV);
		if(androidHome != null) {
			avdManager = androidHome + (OsDetector.isWindows() ? AVDMANAGER_BAT_PATH : AVDMANAGER_PATH);
			if(!isExecutable(avdManager)) {
				throw new RuntimeException("Could not find avdmanager program under " + ANDROID_HOME_ENV + " environment variable");
			}
		}
		return avdManager;
	}

	/**
	 * Converts the byte size of <avdName>.avd to whole megabytes by integer division, for example
	 * 1610612736 bytes becomes 1536 MB. The AVD must appear in the emulator's -list-avds output or
	 * the method throws.
	 */
	private static long getAvdDiskSpaceMB(String avdName) {
		File avdFolder, avdPath;
		List<String> instances = listAvdNames(5000);
		if(instances!=null && instances.contains(avdName)) {
			try {
				avdFolder = new File(  getAvdDirectory() );
			} catch (Exception e) {
				throw new RuntimeException("Could not get AVD disk space: " + e.getMessage());
			}
			avdPath = new File(avdFolder, avdName + ".avd");
			return FileUtils.sizeOfDirectory(avdPath) / (1024*1024);
		}
		throw new RuntimeException("AVD with name " + avdName + " does not exist");
	}

	private static String runEmulatorCommand(String[] args, int timeout) {
		return runCommand(getEmulatorPath(), args, timeout);
	}

	private static String runAvdManagerCommand(String[] args, int timeout) {
		return runCommand(getAvdManagerPath(), args, timeout);
	}

	/**
	 * Runs exe with args, merges stderr into stdout, and returns the whole output with lines
	 * joined by the system separator. Returns null if the process cannot start or if the output is
	 * not complete within timeout milliseconds.
	 */
	private static String runCommand(final String exe, final String[] args, int timeout) {
		Process process = null;
		List<String> argsList = new ArrayList<String>();
		argsList.add(exe);
		argsList.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(argsList);
		pb.redirectErrorStream(true);
		try {
			process = pb.start();
		} catch (IOException e) {
			_log.error("Could not run command " + exe + " with arguments: " + args, e);
			return null;
		}
		final Process p = process;
		// The output is read on a pool thread so that the caller's wait can be limited by the
		// timeout; reading on the calling thread could block with no bound.
		Future<String> f = executor.submit(()-> {
			StringBuffer sb = new StringBuffer();
			LineIterator it = null;
			try {
				it = IOUtils.lineIterator(p.getInputStream(), Charset.defaultCharset());
				while(it.hasNext()) {
					String line = it.next();
					if(line!=null) {
						sb.append(line).append(System.lineSeparator());
					}
				}
			} catch (Exception e) {
				_log.warn("could not read process output for android sdk emulator", e);
			}
			return sb.toString();
		});
		String result = null;
		try {
			// On timeout, interruption or a reader error, the process is ended and null is
			// returned instead of partial output.
			result = f.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			_log.error("Error running command " + exe + " with args " + args, e);
			// The process is destroyed only on these failures; on success it is left to end by
			// itself once its output has closed.
			p.destroy();
			return null;
		}
		return result;
	}

	/**
	 * Starts a long-running emulator and returns at once. Its merged output is handed to a
	 * ProcessOutputDrainer on the pool so that the output pipe is consumed while the emulator
	 * runs.
	 */
	private static Process startEmulatorProcess(String[] args) {
		List<String> argsList = new ArrayList<String>();
		argsList.add(getEmulatorPath());
		argsList.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(argsList);
		pb.redirectErrorStream(true);
		Process process = null;
		try {
			process =  pb.start();
			executor.submit(new ProcessOutputDrainer(process));
		} catch (IOException e) {
			_log.error("Could not run android sdk emulator command with arguments: " + args, e);
			return null;
		}
		return process;
	}

	/**
	 * Scans even ports 5554 through 5582, which gives 15 pairs, and returns the first even port
	 * whose pair is not yet reserved and can be bound locally. Returns null when none is free.
	 */
	private static Integer reservePortPair() {
		lock.writeLock().lock();
		try {
			for(int p = basePort; p<5584; p= p+2) {
				if(!usedPorts.contains(p)) {
				    try  {
				    	// Binding and closing a ServerSocket on both ports tests that no other
				    	// process holds them; if either bind fails the pair is skipped and nothing
				    	// is recorded. For example, with 5554 already reserved and 5557 in use,
				    	// 5558 is returned.
				    	new ServerSocket(p).close();
				    	new ServerSocket(p+1).close();
						usedPorts.add(p);
						usedPorts.add(p+1);
						return p;
				    }
				    catch(IOException e) {
				    	//swallow
				    }
				}
			}
			return null;
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Frees the pair that begins at p; removing ports that were never reserved changes nothing.
	 */
	private static void releasePortPair(int p) {
		lock.writeLock().lock();
		try {
			usedPorts.remove(p);
			usedPorts.remove(p+1);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Builds an AvdInfo for each *.ini file in the AVD folder. It returns an empty list, never
	 * null, when the folder is missing or unreadable.
	 */
	public static List<AvdInfo> getAvdInstances() {
		List<AvdInfo> instances = new ArrayList<AvdInfo>();
		File avdFolder;
		try {
			avdFolder = new File(  getAvdDirectory() );
		} catch (Exception e) {
			if(!avdListWarned) {
				avdListWarned = true;
				_log.warn("Could not return list of AVD instances:" + e.getMessage());
			}
			return instances;
		}
		File[] children = avdFolder.listFiles();
		if(children == null) {
			return instances;
		}
		for(int i=0, len=children.length; i<len; ++i) {
			File child = children[i];
			if(child == null || !child.exists() || !child.isFile()) continue;
			String fileName = child.getName();
			if(fileName != null && fileName.endsWith(".ini")) {
				Properties props = readProperties(child);
				if(props != null) {
					AvdInfo info = new AvdInfo();
					// Cuts the 4-character ".ini" suffix, so "nexus51.ini" gives the name
					// "nexus51".
					info.setName(fileName.substring(0, fileName.length() - 4));
					info.setPath(props.getProperty("path"));
					info.setTarget(props.getProperty("target"));
					if(info.getPath() != null) {
						// The "path" value points to the AVD content folder, and its config.ini
						// supplies the config map.
						File configFile = new File(info.getPath(), "config.ini");
						if(configFile.exists() && configFile.isFile() && configFile.canRead()) {
							Properties configProps = readProperties(configFile);
							if(configProps != null) {
								Map<String, String> config = new HashMap<String, String>();
								for(String propName : configProps.stringPropertyNames()) {
									config.put(propName, configProps.getProperty(propName));
								}
								if(!config.isEmpty())
									info.setConfig(config);
							}
						}
					}
					// AVDs with no readable or non-empty config.ini are only logged and left out
					// of the result.
					if(info.getConfig() == null) {
						_log.warn("Found AVD named " + info.getName() + " without config file");
					}
					else {
						instances.add(info);
					}
				}
			}
		}
		return instances;
	}

	/**
	 * Matches names without regard to case and logs the known names when nothing matches; returns
	 * null when no AVD matches.
	 */
	public static AvdInfo getAvdInfo(String avdName) {
		List<AvdInfo> instances = EmulatorUtils.getAvdInstances();
		for(AvdInfo info: instances) {
			if(avdName != null && avdName.equalsIgnoreCase(info.getName())) {
				return info;
			}
		}
		_log.warn("Could not get AVD info for avdName " + avdName);
		if (instances != null && instances.isEmpty() == false) {
			_log.warn("List of existing AVD instances: " + instances.stream().map(i -> i.getName()).collect(Collectors.toList()));
		} else {
			_log.warn("getAvdInstances() returned null or empty list");
		}
		return null;
	}

	/**
	 * Returns a list of all the available AVD
	 * @return List of AVD names
	 */
	public static List<String> listAvdNames(final int timeout) {
		// Uses the emulator's own -list-avds output, so names are exactly as the emulator reports
		// them; returns null when the command fails or times out.
		String avds = runEmulatorCommand(new String[] { "-list-avds" }, timeout);
		if(avds == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		Scanner sc = new Scanner(avds);
		while(sc.hasNextLine()) {
			String line = sc.nextLine();
			if(line!=null && !line.isEmpty()) {
				list.add(line);
			}
		}
		sc.close();
		return list;
	}

	/**
	 * Throws when the AVD cannot be found. The instance is recorded even when no port pair was
	 * free, in which case no process is started.
	 */
	public static EmulatorInstance startEmulator(final String avdName) {
		if(!canStartEmulatorWithAvd(avdName)) {
			throw new RuntimeException( "Cannot start emulator with AVD" );
		}
		Integer port = reservePortPair();
		Process process = null;
		if(port != null) {
			if (OsDetector.isWindows()) {
				// The non-Windows launch also passes "-gpu off"; both launches run headless with
				// -no-window.
				process = startEmulatorProcess(new String[] { "-port", port + "", "-no-window" , "-avd", avdName});
			}
			else {
				process = startEmulatorProcess(new String[] { "-port", port + "", "-no-window", "-gpu", "off", "-avd", avdName });
			}
		}
		EmulatorDevice device = new EmulatorDevice(avdName, port);
		EmulatorInstance instance = new EmulatorInstance(device, process);
		AvdInfo info=getAvdInfo(avdName);
		if(info != null) {
			// The configured RAM size is copied onto the device only when the AVD's config could
			// be read.
			device.setConfiguredRamSizeInMB(info.getConfiguredRamSize());
		}
		// Registering under the adb name is what lets stopEmulatorByName and getRunningEmulators
		// find this emulator later.
		instancesByAdbName.put(device.getAdbName(), instance);
		return instance;
	}




	/**
	 * Returns the content folder path taken from <avdName>.ini, or null when the name is not
	 * listed by the emulator, the AVD folder is missing, or the file cannot be read.
	 */
	private static String getAvdIniPath(final String avdName) {
		String avdIniPath;
		File avdFolder, avdPath;
		// contains is a case-sensitive exact match against the listed names, unlike the
		// case-insensitive lookup in getAvdInfo.
		List<String> instances = listAvdNames(5000);
		if(instances!=null && instances.contains(avdName)) {
			try {
				avdFolder = new File(  getAvdDirectory() );
			} catch (Exception e) {
				return null;
			}
			avdPath = new File(avdFolder, avdName + ".ini");
			if(avdPath.exists() && avdPath.isFile() && avdPath.canRead()) {
				Properties props = readProperties(avdPath);
				if(props==null) {
					_log.debug("Cannot read AVD INI properties");
					return null;
				}
				else {
					avdIniPath = props.getProperty("path");
					return avdIniPath;
				}
			}
			else {
				_log.debug("Cannot read AVD INI file");
				return null;
			}
		}
		_log.debug("AVD with name " + avdName + " does not exist");
		return null;
	}

	/**
	 * Determine if it is possible to start an emulator using the given avd name.
	 *
	 * @param avdName Name of the AVD
	 * @return boolean Return true if it is possible to start an emulator using the given
	 * AVD name, false otherwise
	 */
	public static boolean canStartEmulatorWithAvd(String avdName) {
		// True exactly when getAvdIniPath resolves a content folder; this also starts the emulator
		// program once, to run -list-avds.
		String avdIniPath = getAvdIniPath(avdName);
		if (avdIniPath == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Removes the qcow2 userdata overlay from the AVD content folder, and throws when that folder
	 * cannot be resolved; the result of the delete is ignored.
	 */
	private static void deleteUserdataImage(String avdName) {
		String avdIniPath = EmulatorUtils.getAvdIniPath(avdName);
		if (avdIniPath == null) {
			throw new RuntimeException("Could not find AVD folder for AVD " + avdName);
		}
		File imagePath = new File(avdIniPath, "userdata-qemu.img.qcow2");
		if (imagePath.exists() && imagePath.canRead()) {
			imagePath.delete();
		}
	}

	/**
	 * The order is: adb emu kill, a 500 ms pause, a normal destroy, and then a forced destroy 5
	 * seconds later on a background task. The port pair and the map entry are released in the
	 * finally block, so they are freed even when the adb step fails.
	 */
	public static void stopEmulator(EmulatorInstance emulatorInstance, String adbPath) {
		if(emulatorInstance == null) return;
		String emulatorAdbName = emulatorInstance.getDevice().getAdbName();
		try {
			sendAdbEmuKill(adbPath, emulatorAdbName);
		} catch (IOException e) {
			_log.error("error running adb command ", e);
		} finally {
			// The pause gives the emulator time to act on the adb kill before the process is
			// destroyed.
			ThreadUtils.sleep(500);
			try {
				Process process = emulatorInstance.getProcess();
				if(process != null) {
					_log.debug("Will now kill emulator process non-forcibly for emulator " + emulatorAdbName);
					process.destroy();
					// The forced destroy runs off the caller's thread, so stopEmulator returns
					// without waiting the extra 5 seconds.
					BackgroundExecutor.getInstance().submit("kill emulator process forcibly for " + emulatorAdbName,
							()-> {
								ThreadUtils.sleep(5000);
								_log.debug("Will now kill emulator process forcibly for emulator " + emulatorAdbName);
								process.destroyForcibly();
							});
				}
			}
			catch(Exception e) {
				_log.error("error killing emulator process: " + e.getMessage());
			}

			releasePortPair(emulatorInstance.getDevice().getPort());
			instancesByAdbName.remove(emulatorAdbName);
		}
	}

	private static void sendAdbEmuKill(String adbPath, String emulatorAdbName)
			throws IOException {
			// The empty token file is written before the adb calls. Each adb call below has a 1000
			// ms limit, and "emu help" is always sent before "emu kill".
			createAuthTokenFile();
			AndroidDeviceUtils.execAdb(adbPath, emulatorAdbName, 1000, new String[] { "emu", "help" });
			_log.debug("Sending adb emu kill command to " + emulatorAdbName);
			AndroidDeviceUtils.execAdb(adbPath, emulatorAdbName, 1000, new String[] { "emu", "kill" });
	}

	/**
	 * Only stops emulators started through startEmulator in this JVM; unknown names and null
	 * arguments are logged and ignored.
	 */
	public static void stopEmulatorByName(String emulatorAdbName, String adbPath) {
		if(emulatorAdbName == null || adbPath == null) {
			_log.warn("stopEmulator called with emulatorAdbName " + emulatorAdbName + " and adbPath " + adbPath + " and one of them is null. Will not be able to stop emulator");
			return;
		}
		EmulatorInstance instance = instancesByAdbName.get(emulatorAdbName);
		if(instance!=null) {
			stopEmulator(instance, adbPath);
		}
		else {
			_log.warn("stopEmulator did not find emulatorInstance for emulatorAdbName " + emulatorAdbName + ". Will not be able to stop emulator");
		}
	}

	/**
	 * The TreeSet uses AvdInfo's compareTo, so AVDs that compare equal collapse into one entry,
	 * and the first one met is kept.
	 */
	public static Set<AvdInfo> getUniqueAvdInstances() {
		return getAvdInstances().stream().collect(Collectors.toCollection(()->new TreeSet<AvdInfo>()));
	}

	/**
	 * Returns every AVD that compares equal to the named one, the named AVD included, sorted by
	 * name; returns null when the name is not found.
	 */
	public static List<AvdInfo> findAvdsMatching(String avdName) {
		AvdInfo inputAvd = getAvdInfo(avdName);
		if(inputAvd == null) {
			return null;
		}
		return getAvdInstances()
				.stream()
				.filter(a->a.compareTo(inputAvd)==0)
				.sorted((a1,a2)->a1.getName().compareTo(a2.getName()))
				.collect(Collectors.toList());
	}

	/**
	 * Runs "adb devices" with a 5000 ms limit and keeps the first token of each line that starts
	 * with "emulator-". For example, "emulator-5554\tdevice" gives "emulator-5554". Any adb
	 * exception is swallowed and null is returned.
	 */
	public static List<String> getConnectedEmulatorSerials(String adbPath) {
		String result = null;
		try {
			result = AndroidDeviceUtils.execAdb(adbPath, null, 5000, new String[] { "devices" });
		} catch (Exception e) {
		}
		if(result == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		Scanner sc = new Scanner(result);
		while(sc.hasNextLine()) {
			String line = sc.nextLine();
			if(line == null || line.isEmpty()) {
				continue;
			}

			//No need to fully parse, just check if line starts with "emulator-"
			if(line.startsWith("emulator-")) {
				String[] parts = line.split("\\s+");
				if(parts[0] != null) {
					list.add(parts[0]);
				}
			}
		}
		sc.close();
		return list;
	}

	/**
	 * Returns only the emulators that adb reports and that were also started by this class; other
	 * running emulators are left out. Always returns a list, which may be empty.
	 */
	public static List<EmulatorDevice> getRunningEmulators(String adbPath) {
		List<EmulatorDevice> list = new ArrayList<EmulatorDevice>();
		List<String> serials = getConnectedEmulatorSerials(adbPath);
		if(serials == null || serials.isEmpty()) {
			return list;
		}
		for(String serial: serials) {
			EmulatorInstance instance = instancesByAdbName.get(serial);
			if(instance != null) {
				list.add(instance.getDevice());
			}
		}
		return list;
	}

	/**
	 * Copies an AVD under the name avdName-<current millis>: it writes a new .ini, creates a new
	 * .avd folder, copies three files into it and rewrites the copied config.ini. Returns the new
	 * name, or throws after removing what it had created so far.
	 */
	public static String duplicateAvd(String avdName) {
		List<String> instances;
		File avdFolder, refAvdPath, newAvdIniPath, newAvdPath;
		Properties refAvdIniProps, newAvdIniProps;

		instances = listAvdNames(5000);
		if(instances==null || !instances.contains(avdName)) {
			throw new RuntimeException("AVD with name " + avdName + " does not exist");
		}

		try {
			avdFolder = new File(  getAvdDirectory() );
		} catch (Exception e) {
			throw new RuntimeException("Could not duplicate AVD: " + e.getMessage());
		}

		refAvdPath = new File(avdFolder, avdName + ".ini");

		if(!refAvdPath.exists() || !refAvdPath.isFile() || !refAvdPath.canRead()) {
			throw new RuntimeException("Could not duplicate AVD: Cannot read AVD INI file");
		}
		refAvdIniProps = readProperties(refAvdPath);
		if(refAvdIniProps == null) {
			throw new RuntimeException("Could not duplicate AVD: Cannot read AVD INI properties");
		}
		// The copy goes ahead only when the source size is strictly less than the free space; 2048
		// MB required against 2048 MB free throws.
		long availableDiskSpaceMB = OsUtils.getFreeDiskSpaceMB(avdFolder);
		long requiredDiskSpaceMB = getAvdDiskSpaceMB(avdName);
		if(requiredDiskSpaceMB >= availableDiskSpaceMB) {
			throw new RuntimeException("Not enough disk space for duplicating AVD. Required disk space is "+requiredDiskSpaceMB + "MB. Available disk space is " + availableDiskSpaceMB + "MB");
		}

		String newAvdName = avdName + "-" + System.currentTimeMillis();

		// Every occurrence of the old name in the .ini values is replaced, including occurrences
		// inside longer strings, so the path moves to the new .avd folder.
		for(String p: refAvdIniProps.stringPropertyNames()) {
			refAvdIniProps.replace(p, refAvdIniProps.getProperty(p).replace(avdName, newAvdName));
		}
		newAvdIniPath = new File(avdFolder, newAvdName + ".ini");
		try {
			writeProperties(newAvdIniPath, refAvdIniProps);
		} catch (FileNotFoundException e) {
			// If the first delete fails, the delete is attempted once more before the exception is
			// thrown.
			if(!newAvdIniPath.delete()) {
				newAvdIniPath.delete();
			}
			throw new RuntimeException("Could not duplicate AVD: Cannot write new AVD INI file " + newAvdIniPath.getAbsolutePath());
		}

		refAvdPath = new File(avdFolder, avdName + ".avd");
		newAvdPath = new File(avdFolder, newAvdName + ".avd");
		// mkdir fails if the folder already exists, and then the new .ini is removed.
		if(!newAvdPath.mkdir()) {
			if(!newAvdIniPath.delete()) {
				newAvdIniPath.delete();
			}
			throw new RuntimeException("Could not duplicate AVD: Cannot create new AVD folder " + newAvdPath.getAbsolutePath());
		}
		//copy avd files
		try {
			// Only these three files are copied from the source .avd folder; any other file in it
			// is not carried over.
			String[] files = new String[] { "config.ini", "sdcard.img" , "userdata.img" };
			for(String file: files) {
				File srcFile = new File(refAvdPath, file);
				File dstFile = new File(newAvdPath, file);
				jsystem.utils.FileUtils.copyFile(srcFile, dstFile);
			}
		} catch (IOException e) {
			if(!newAvdIniPath.delete()) {
				newAvdIniPath.delete();
			}
			jsystem.utils.FileUtils.deltree(newAvdPath);
			throw new RuntimeException("Could not duplicate AVD: Cannot copy AVD folder from " + refAvdPath.getAbsolutePath() + " to " + newAvdPath.getAbsolutePath() + ":" + e.getMessage());
		}

		File newAvdConfigIniPath = null;
		try {
			newAvdConfigIniPath = new File(newAvdPath, "config.ini");
			Properties newAvdConfigProps = null;
			// A missing config.ini in the copy is skipped, and any error while rewriting it is
			// only logged, so the new AVD name is still returned.
			if(!newAvdConfigIniPath.exists() || !newAvdConfigIniPath.isFile() || !newAvdConfigIniPath.canRead()) {
				//just skip
			}
			else {
				newAvdConfigProps = readProperties(newAvdConfigIniPath);
				if(newAvdConfigProps!=null) {
					//replace all properties that mention the old avd name
					for(String p: newAvdConfigProps.stringPropertyNames()) {
						String value = newAvdConfigProps.getProperty(p);
						if(value.contains(avdName)) {
							newAvdConfigProps.replace(p, value.replace(avdName, newAvdName));
						}
					}
				}
				// Runs even when readProperties returned null, and the catch below then logs the
				// failure.
				writeProperties(newAvdConfigIniPath, newAvdConfigProps);
			}
		}
		catch(Exception e) {
			_log.warn("Duplicate AVD: Could not modify config file of new AVD " + (newAvdConfigIniPath == null ? "noConfigFile" : newAvdConfigIniPath.getAbsolutePath()));
		}
		return newAvdName;
	}

	/**
	 * Manual check: prints the AVD lists, starts at most one emulator on the pool for 30 seconds,
	 * and in the meantime polls running emulators once per second for 120 seconds.
	 */
	public static void main(String[] args) {

		String adbPath = "c:\\Users\\User\\android-sdks\\platform-tools\\adb.exe";

		System.out.println(EmulatorUtils.getAvdInstances());
		System.out.println(EmulatorUtils.getUniqueAvdInstances());
		System.out.println(EmulatorUtils.findAvdsMatching("nexus51"));
		System.out.println(EmulatorUtils.listAvdNames(10000));

		int i=0;
		for(AvdInfo avd: EmulatorUtils.getAvdInstances()) {
			// The post-increment lets only the first AVD through; the loop breaks on the second
			// one.
			if(i++ >= 1) break;
			executor.submit(()->{
				if(avd != null) {
					EmulatorInstance emulator = startEmulator(avd.getName());
					ThreadUtils.sleep(30000);
					stopEmulator(emulator, "c:\\Users\\User\\android-sdks\\platform-tools\\adb.exe");
				}
			});
		}

		for(i=0; i<120; i++) {
			System.out.print(i+"]Running Emulators:");
			System.out.println(getRunningEmulators(adbPath));
			ThreadUtils.sleep(1000);
		}
	}
}
