package com.torlelin.device.android;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

public class AndroidDeviceUtilsTest {

	static AdbDevice adb;

	@BeforeClass
	public static void useStandIns() {
		System.setProperty("app.dir", new File("stubs").getAbsolutePath());
		adb = new AdbDevice("standin-0001", AndroidDeviceUtils.getAdbPath());
	}

	/** A real APK of the package, made with aapt. */
	static File apk(String pkg, int versionCode) throws Exception {
		File dir = Files.createTempDirectory("apk").toFile();
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
				+ "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\" android:versionCode=\""
				+ versionCode + "\" android:versionName=\"" + versionCode + ".0\"/>").getBytes());
		File apk = new File(dir, pkg + ".apk");
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		return apk;
	}

	@Test
	public void installsAnApkAndListsIt() throws Exception {
		AndroidDeviceUtils.uninstallApk(adb, "com.t.install", false);
		assertNull(AndroidDeviceUtils.installApk(adb, apk("com.t.install", 2).getPath(), false, null));
		assertTrue(AndroidDeviceUtils.listInstalledPackages(adb, false).contains("com.t.install"));

		File bad = File.createTempFile("bad", ".apk");
		assertTrue(AndroidDeviceUtils.installApk(adb, bad.getPath(), false, null)
				.startsWith("INSTALL_PARSE_FAILED_NOT_APK"));
	}

	@Test
	public void readsBootStateAndAndroidVersion() throws Exception {
		AndroidDevice device = new AndroidDevice(DeviceStandIn.create("standin-0001"));
		assertTrue(AndroidDeviceUtils.isDeviceBooted(device));
		adb.run("shell", "setprop", "ro.build.version.release", "7.1.2");
		assertEquals(7.1, AndroidDeviceUtils.getAndroidVersion(device), 0);
		adb.run("shell", "setprop", "ro.build.version.release", "9");
		assertEquals(28, DeviceInfo.getApiLevel(device));
	}
}
