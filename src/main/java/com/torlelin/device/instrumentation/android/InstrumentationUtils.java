package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.torlelin.config.Settings;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.TempFiles;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class InstrumentationUtils {

	private static Logger _log = Logger.getLogger(InstrumentationUtils.class);

	/** What a command printed (stdout and stderr together) and its exit code. */
	public static class CommandResult {
		public final String result;
		public final int exitCode;

		public CommandResult(String result, int exitCode) {
			this.result = result;
			this.exitCode = exitCode;
		}
	}

	/**
	 * Runs the command in the folder and waits for it; a timeout of 0 waits without limit. A command
	 * that cannot start or outlives its timeout (it is then killed) gives a null result.
	 */
	public static CommandResult executeCommand(File dir, long timeout, String... command) {
		Process process;
		try {
			process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		} catch (IOException e) {
			_log.error("Could not run " + Arrays.toString(command), e);
			return new CommandResult(null, -1);
		}
		StringBuilder output = new StringBuilder();
		Thread reader = new Thread(() -> {
			try {
				output.append(IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				_log.warn("Could not read the output of " + command[0], e);
			}
		}, "command-output");
		reader.setDaemon(true);
		reader.start();
		try {
			if (timeout > 0 && !process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				_log.warn("Timed out after " + timeout + " ms: " + Arrays.toString(command));
				return new CommandResult(null, -1);
			}
			int exitCode = process.waitFor();
			reader.join();
			return new CommandResult(output.toString(), exitCode);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			return new CommandResult(null, -1);
		}
	}

	/**
	 * The versionName that "aapt dump badging" reads from the APK's manifest; null when aapt fails
	 * or the manifest has none.
	 */
	public static String getApkVersionName(File apk) {
		String badging = executeCommand(null, 60000, "aapt", "dump", "badging", apk.getAbsolutePath()).result;
		Matcher matcher = Pattern.compile("versionName='([^']*)'").matcher(badging == null ? "" : badging);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * {@code <app dir>/instrumentation}, created on demand. The first call that finds no
	 * local.keystore in it makes the default one with the JDK's keytool (alias androiddebugkey,
	 * passwords "android").
	 */
	public static synchronized File getWorkFolder() {
		File folder = new File(Settings.getApplicationBaseDir(), "instrumentation");
		folder.mkdirs();
		File keystore = new File(folder, "local.keystore");
		if (!keystore.exists()) {
			run(folder, new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", keystore.getName(), "-storepass", "android", "-keypass", "android",
					"-alias", "androiddebugkey", "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
					"-dname", "CN=Android Debug,O=Android,C=US");
		}
		return folder;
	}

	/**
	 * Reads the APK's manifest with "aapt dump badging". The camera (fingerprint) support is asked
	 * only when wanted: the APK must request android.permission.CAMERA (USE_FINGERPRINT or
	 * USE_BIOMETRIC). An APK whose code already holds a mock class counts as instrumented.
	 */
	@SneakyThrows
	public static ApkInfo parseApk(File apk, boolean camera, boolean fingerprint) {
		String badging = run(null, "aapt", "dump", "badging", apk.getAbsolutePath());
		ApkInfo info = new ApkInfo();
		info.packageName = find(badging, "package: name='([^']*)'");
		info.applicationVersion = find(badging, "versionName='([^']*)'");
		info.applicationName = find(badging, "application: label='([^']*)'");
		info.activityName = find(badging, "launchable-activity: name='([^']*)'");
		info.hasInternetPermission = badging.contains("uses-permission: name='android.permission.INTERNET'");
		info.hasWritePermission = badging.contains("uses-permission: name='android.permission.WRITE_EXTERNAL_STORAGE'");
		info.supportsCamera = camera && badging.contains("uses-permission: name='android.permission.CAMERA'");
		info.supportsFingerprint = fingerprint && (badging.contains("uses-permission: name='android.permission.USE_FINGERPRINT'")
				|| badging.contains("uses-permission: name='android.permission.USE_BIOMETRIC'"));
		info.watchSupported = badging.contains("uses-feature: name='android.hardware.type.watch'");
		info.alreadyInstrumented = dexContains(apk, "L" + CameraInstrumenter.MOCK_CLASS_NAME.replace('.', '/') + ";")
				|| dexContains(apk, "L" + FingerprintInstrumenter.MOCK_CLASS_NAME.replace('.', '/') + ";");
		return info;
	}

	private static boolean dexContains(File apk, String text) throws IOException {
		byte[] wanted = text.getBytes(StandardCharsets.UTF_8);
		try (ZipFile zip = new ZipFile(apk)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.getName().matches("classes\\d*\\.dex")) {
					try (InputStream in = zip.getInputStream(entry)) {
						byte[] dex = IOUtils.toByteArray(in);
						for (int i = 0; i + wanted.length <= dex.length; i++) {
							if (Arrays.equals(dex, i, i + wanted.length, wanted, 0, wanted.length)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Decodes the APK with apktool into a new folder under the work folder; the flags are apktool's
	 * -r, -s, -b and -k.
	 */
	public static File decodeApk(File apk, boolean noResources, boolean noSources, boolean noDebugInfo,
			boolean keepBrokenResources) throws IOException {
		File folder = Files.createTempDirectory(getWorkFolder().toPath(), "decoded").toFile();
		run(null, "apktool", "d", "-f", noResources ? "-r" : "", noSources ? "-s" : "", noDebugInfo ? "-b" : "",
				keepBrokenResources ? "-k" : "", "-o", folder.getAbsolutePath(), apk.getAbsolutePath());
		return folder;
	}

	/**
	 * Builds a decoded folder with apktool into a temporary APK in the work folder, deleted when the
	 * JVM exits; debuggable is apktool's -d.
	 */
	public static File buildApk(File folder, boolean debuggable) throws IOException {
		File apk = TempFiles.getInstance().createTempFile(folder.getName(), ".apk", getWorkFolder(), true);
		run(null, "apktool", "b", debuggable ? "-d" : "", "-o", apk.getAbsolutePath(), folder.getAbsolutePath());
		return apk;
	}

	/** zipalign to 4-byte boundaries. */
	public static void alignApk(String inputApk, String outputApk) {
		new File(outputApk).getAbsoluteFile().getParentFile().mkdirs();
		run(null, "zipalign", "-f", "4", inputApk, outputApk);
	}

	/** Deletes the files and folders quietly; null entries are passed over. */
	public static void deleteFiles(File[] files) {
		for (File file : files) {
			if (file != null) {
				FileUtils.deleteQuietly(file);
			}
		}
	}

	/**
	 * Runs a tool (empty arguments left out) and gives its output; a failed run is an
	 * OPERATION_FAILURE carrying that output.
	 */
	private static String run(File dir, String... command) {
		String[] args = Arrays.stream(command).filter(a -> !a.isEmpty()).toArray(String[]::new);
		CommandResult result = executeCommand(dir, 600000, args);
		if (result.exitCode != 0) {
			throw new InternalException(null, args[0] + " failed: " + result.result, InternalException.OPERATION_FAILURE);
		}
		return result.result;
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
