package com.torlelin.device.android;

import static org.junit.Assert.*;

import com.torlelin.device.InitReporter;
import com.torlelin.device.ScreenSettings;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

/**
 * Through the stand-in adb (stubs/bin/adb/adb.exe) and its device, whose "am instrument" runs the
 * UiAutomator device side stand-in.
 */
public class AndroidUiAutomatorDeviceTest {
	static final String SERIAL = "standin-0001";
	static final String PKG = AndroidUiAutomatorDevice.UIAUTOMATOR_PACKAGE;
	static AdbDevice adb;
	static AndroidDevice device;
	final List<String> steps = new ArrayList<>();

	final InitReporter reporter = new InitReporter() {
		public void startStep(String step) {
		}

		public void endStep(String step, String result) {
			steps.add(step.trim() + ": " + result);
		}

		public void failStep(String step, String result, Exception e) {
			steps.add(step.trim() + ": " + result);
		}

		public void setAutomatorStarted(boolean started) {
			steps.add("started: " + started);
		}
	};

	final ScreenSettings screen = new ScreenSettings() {
		int quality = 50;

		public int getQuality() {
			return quality;
		}

		public void setQuality(int quality) {
			this.quality = quality;
		}

		public int getImageRate() {
			return 100;
		}

		public int getWindowSize() {
			return 720;
		}

		public int getRate() {
			return 200;
		}
	};

	@BeforeClass
	public static void useStandIns() {
		System.setProperty("app.dir", new File("stubs").getAbsolutePath());
		adb = new AdbDevice(SERIAL, AndroidDeviceUtils.getAdbPath());
		device = new AndroidDevice(DeviceStandIn.create(SERIAL));
	}

	AndroidUiAutomatorDevice automator(String serial) {
		return new AndroidUiAutomatorDevice(AndroidUiAutomatorTest.descriptor(serial), AndroidUiAutomatorTest.LOOPBACK,
				adb, reporter, new HashMap<>(), device, screen);
	}

	boolean automatorRunning() throws Exception {
		return adb.run("shell", "ps", "-e").contains(PKG);
	}

	@Test
	public void initLaunchesTheAutomatorAndCommandsReachIt() throws Exception {
		AndroidUiAutomatorDevice automator = automator(SERIAL);
		try {
			automator.init();
			assertEquals(List.of("3.5.2.1 Installing UIAutomator: Success", "started: true"), steps);
			assertTrue(automatorRunning());

			assertTrue(automator.click(10, 20));
			assertTrue(automator.swipeSmooth(0, 5, 5, 25, 5, 200, false, new Dimension(100, 100)));
			automator.typeText("Hi{enter}", 0, true);
			assertTrue(automator.setOrientation("landscape"));
			assertNull(automator.getForegroundPackage());
			assertEquals(String.join("\n", "<hierarchy orientation=\"landscape\">",
					"  <node class=\"android.widget.EditText\" text=\"Hi\n\"/>",
					"  <event>performClick 10 20 1 1 0.5</event>",
					"  <event>swipe2 5,5 25,5 25,5 25,5 25,5 25,5 25,5</event>",
					"  <event>pressKeyNew 36 1 1</event>",
					"  <event>pressKeyNew 37 0 1</event>",
					"  <event>method:pressEnter</event>",
					"</hierarchy>"), automator.dumpViewHierarchy());
		} finally {
			automator.terminate();
		}
		for (int i = 0; i < 50 && automatorRunning(); i++) {
			ThreadUtils.sleep(100);
		}
		assertFalse(automatorRunning());
	}

	@Test
	public void needsRestartUnlessInitializedAndUpToDate() throws Exception {
		AndroidDeviceUtils.installApk(adb, AndroidDeviceUtils.getUiAutomatorApkFile().getPath(), true, null);
		AndroidUiAutomatorDevice automator = automator("needs-restart");
		assertTrue(automator.needsRestart());
		automator.markSerialInitialized();
		assertFalse(automator.needsRestart());

		File badging = new File(System.getenv("ADB_STANDIN_DIR"), "devices/" + SERIAL + "/packages/" + PKG + "/badging");
		Files.writeString(badging.toPath(), Files.readString(badging.toPath()).replace("versionName='1.0.3'", "versionName='1.0.2'"));
		assertTrue(automator.needsRestart());

		AndroidDeviceUtils.uninstallApk(adb, PKG, false);
		assertTrue(automator.needsRestart());
	}
}
