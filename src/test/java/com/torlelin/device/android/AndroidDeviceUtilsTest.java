/*
 * Tests AndroidDeviceUtils through adb, where each device is a folder under ADB_STANDIN_DIR, and
 * through answering executors that return fixed text for parsing edge cases. Real APKs are built
 * with aapt, so aapt and the framework resource APK at the given path must exist. Every test
 * shares the one device SERIAL, so installed packages and set properties carry over from test to
 * test; several tests first uninstall or reinstall the package they rely on.
 */
package com.torlelin.device.android;

import static org.junit.Assert.*;

import com.torlelin.utils.ProcessOutputReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

public class AndroidDeviceUtilsTest {

	static final String SERIAL = "standin-utils";
	static AdbDevice adb;

	@BeforeClass
	public static void useStandIns() {
		System.setProperty("app.dir", new File("stubs").getAbsolutePath());
		new File(System.getenv("ADB_STANDIN_DIR"), "devices/" + SERIAL).mkdirs();
		// One AdbDevice for SERIAL, using the adb path from AndroidDeviceUtils, is shared by all
		// tests.
		adb = new AdbDevice(SERIAL, AndroidDeviceUtils.getAdbPath());
	}

	/** A real APK of the package with an instrumentation, made with aapt. */
	static File apk(String pkg, int versionCode) throws Exception {
		// The manifest gives versionCode n and versionName "n.0", so apk(pkg, 4) installs with
		// version name 4.0; it also declares an instrumentation that targets the package itself.
		File dir = Files.createTempDirectory("apk").toFile();
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
				+ "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\" android:versionCode=\""
				+ versionCode + "\" android:versionName=\"" + versionCode + ".0\"><instrumentation android:name="
				+ "\"Runner\" android:targetPackage=\"" + pkg + "\"/></manifest>").getBytes());
		File apk = new File(dir, pkg + ".apk");
		// aapt must exit with 0; inheritIO sends its messages to the test's own console.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		return apk;
	}

	/** An executor as a caller's remote one: answers each command with the text the function gives. */
	static AdbExecutor answering(Function<String, String> answer) {
		// Every overload ends in the first execute, so the function receives the parameters as one
		// space-joined command; startShellRunner gives null.
		return new AdbExecutor() {
			public String execute(long timeout, ProcessOutputReceiver receiver, String... params) {
				return answer.apply(String.join(" ", params));
			}
			public String execute(String... params) {
				return execute(0, null, params);
			}
			public String execute(long timeout, String... params) {
				return execute(0, null, params);
			}
			public LauncherProcess startShellRunner(int numberToKeep, String... parameters) {
				return null;
			}
		};
	}

	@Test
	public void installsAnApkAndListsIt() throws Exception {
		// Uninstalling first removes any copy left by an earlier run.
		AndroidDeviceUtils.uninstallApk(adb, "com.t.install", false);
		// null from installApk means success.
		assertNull(AndroidDeviceUtils.installApk(adb, apk("com.t.install", 2).getPath(), false, null));
		assertTrue(AndroidDeviceUtils.listInstalledPackages(adb, false).contains("com.t.install"));

		// An empty temp file is not an APK; the returned failure starts with the adb error code.
		File bad = File.createTempFile("bad", ".apk");
		assertTrue(AndroidDeviceUtils.installApk(adb, bad.getPath(), false, null)
				.startsWith("INSTALL_PARSE_FAILED_NOT_APK"));
	}

	@Test
	public void installResults() throws Exception {
		AndroidDeviceUtils.uninstallApk(adb, "com.t.down", false);
		AndroidDeviceUtils.installApk(adb, apk("com.t.down", 5).getPath(), false, null);
		String older = apk("com.t.down", 4).getPath();
		// Installing version 4 over version 5 fails with the downgrade message; true as the third
		// argument lets it through, and the version name becomes 4.0.
		assertEquals("INSTALL_FAILED_VERSION_DOWNGRADE: Package Verification Result. Version downgrade is allowed"
				+ " on debuggable packages only.", AndroidDeviceUtils.installApk(adb, older, false, null));
		assertNull(AndroidDeviceUtils.installApk(adb, older, true, null));
		assertEquals("4.0", AndroidDeviceUtils.getAppVersionName("com.t.down", adb));

		// With answering executors, empty output counts as success, while "adb: error" gives the
		// generic failure message.
		assertNull(AndroidDeviceUtils.installApk(answering(c -> ""), "a.apk", false, null));
		assertEquals("Failed to install application",
				AndroidDeviceUtils.installApk(answering(c -> "adb: error"), "a.apk", false, null));
	}

	@Test
	public void packageListsKeepInstalledAppsOnly() {
		// true includes system packages such as com.android.settings, and false leaves them out.
		assertTrue(AndroidDeviceUtils.listInstalledPackages(adb, true).contains("com.android.settings"));
		assertFalse(AndroidDeviceUtils.listInstalledPackages(adb, false).contains("com.android.settings"));
		// The package is taken after the last '=', even when the path holds one, as x=y does here;
		// the com.a line is expected to be left out.
		assertEquals(Arrays.asList("com.b"), AndroidDeviceUtils.listInstalledPackages(answering(c ->
				"package:/data/app/com.a-test-1.apk=com.a\npackage:/data/app/x=y/base.apk=com.b\n"), false));
	}

	@Test
	public void focusedAppAndProcesses() throws Exception {
		// true allows a downgrade, so the install works whatever version an earlier run left.
		AndroidDeviceUtils.installApk(adb, apk("com.torlelin.uiautomator.test", 1).getPath(), true, null);
		assertTrue(AndroidDeviceUtils.isUiAutomatorInstalled(adb));
		adb.run("shell", "am", "start", "-n", "com.torlelin.uiautomator.test/.Main");
		assertEquals("com.torlelin.uiautomator.test/com.torlelin.uiautomator.test.Main",
				AndroidDeviceUtils.getFocusedApp(adb));
		// Any command containing grep gets a not-found answer, so com.b/com.b.Main must come from
		// the other command's output, where the mCurrentFocus entry spans two lines.
		assertEquals("com.b/com.b.Main", AndroidDeviceUtils.getFocusedApp(answering(c -> c.contains("grep")
				? "sh: grep: not found" : "Window #1:\n  mCurrentFocus=Window{42a u0\n    com.b/com.b.Main}\n")));

		// The device info carries the device's own properties; the SDK-18 test below passes only
		// ro.build.version.sdk instead.
		DeviceInfo di = DeviceInfo.of(SERIAL, DeviceInfo.query(new AndroidDevice(DeviceStandIn.create(SERIAL))));
		assertTrue(AndroidDeviceUtils.isProcessRunning(adb, "com.torlelin.uiautomator.test", di));
		AndroidDeviceUtils.killUiAutomatorProcess(adb, "com.torlelin.uiautomator.test", di);
		assertFalse(AndroidDeviceUtils.isProcessRunning(adb, "com.torlelin.uiautomator.test", di));
		assertTrue(AndroidDeviceUtils.findFreePortOnDevice(adb, true) > 0);
	}

	@Test
	public void uninstallKeepsDataOnlyWhenAskedAndThenHasNoVersion() throws Exception {
		File data = new File(System.getenv("ADB_STANDIN_DIR"), "devices/" + SERIAL + "/fs/data/data/com.t.keep");
		String apk = apk("com.t.keep", 1).getPath();
		AndroidDeviceUtils.installApk(adb, apk, false, null);
		data.mkdirs();
		// true keeps the app's data folder and false removes it, as the two exists checks show.
		AndroidDeviceUtils.uninstallApk(adb, "com.t.keep", true);
		assertTrue(data.exists());
		AndroidDeviceUtils.installApk(adb, apk, false, null);
		AndroidDeviceUtils.uninstallApk(adb, "com.t.keep", false);
		assertFalse(data.exists());
		assertEquals("11.1", AndroidDeviceUtils.getAppVersionName("com.t.keep", adb));
	}

	@Test
	public void killsAProcessListedUnderAHeaderRow() throws Exception {
		AndroidDeviceUtils.installApk(adb, apk("com.t.old", 1).getPath(), false, null);
		adb.run("shell", "am", "start", "-n", "com.t.old/.Main");
		// With only SDK 18 in the device info, both the running check and the kill must handle a
		// process listing that has a header row.
		DeviceInfo sdk18 = DeviceInfo.of(SERIAL, Map.of("ro.build.version.sdk", "18"));
		assertTrue(AndroidDeviceUtils.isProcessRunning(adb, "com.t.old", sdk18));
		AndroidDeviceUtils.killUiAutomatorProcess(adb, "com.t.old", sdk18);
		assertFalse(AndroidDeviceUtils.isProcessRunning(adb, "com.t.old", sdk18));
	}

	@Test
	public void readsBootStateAndAndroidVersion() throws Exception {
		AndroidDevice device = new AndroidDevice(DeviceStandIn.create(SERIAL));
		assertTrue(AndroidDeviceUtils.isDeviceBooted(device));
		// The release property stays set on the shared device; 7.1.2 reads back as 7.1, while the
		// API level still comes from the sdk property, 28.
		adb.run("shell", "setprop", "ro.build.version.release", "7.1.2");
		assertEquals(7.1, AndroidDeviceUtils.getAndroidVersion(device), 0);
		assertEquals(28, DeviceInfo.getApiLevel(device));
	}

	@Test
	public void androidVersionNames() {
		// Numeric names keep major.minor ("7.10" is 7.1, "4.4W" is 4.4); code names map to set
		// values (NMR1 is 7.05, O is 7.5), and an unknown name such as beta gives 4.4.
		assertEquals(4.4, AndroidDeviceUtils.parseAndroidVersion("4.4W"), 0);
		assertEquals(7.1, AndroidDeviceUtils.parseAndroidVersion("7.10"), 0);
		assertEquals(7.05, AndroidDeviceUtils.parseAndroidVersion("NMR1"), 0);
		assertEquals(7.5, AndroidDeviceUtils.parseAndroidVersion("O"), 0);
		assertEquals(10, AndroidDeviceUtils.parseAndroidVersion("10"), 0);
		assertEquals(4.4, AndroidDeviceUtils.parseAndroidVersion("beta"), 0);
	}
}
