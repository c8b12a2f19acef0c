package com.torlelin.device.android.emulator;

import static org.junit.Assert.*;

import com.torlelin.device.android.AndroidDeviceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class EmulatorUtilsTest {

	static File avds;

	@BeforeClass
	public static void makeAvdFolder() throws Exception {
		System.setProperty("app.dir", new File("stubs").getAbsolutePath());
		avds = new File(System.getenv("ANDROID_SDK_HOME"), ".android/avd");
		jsystem.utils.FileUtils.deltree(avds);
		avd("Pixel", "path=" + avds + "/Pixel.avd", "1536");
		avd("Tablet", "path=" + avds + "\\Tablet.avd", "2G");
		avd("Broken", "path=" + avds + "/Broken.avd", null);
	}

	/** An AVD: its ini file and, when ram is given, its folder with config.ini and images. */
	static void avd(String name, String ini, String ram) throws Exception {
		File dir = new File(avds, name + ".avd");
		dir.mkdirs();
		Files.write(new File(avds, name + ".ini").toPath(), (ini + "\ntarget=android-28\n").getBytes());
		if (ram != null) {
			Files.write(new File(dir, "config.ini").toPath(),
					("AvdId=" + name + "\nhw.ramSize=" + ram + "\nabi.type=x86\n").getBytes());
			Files.write(new File(dir, "sdcard.img").toPath(), new byte[10]);
			Files.write(new File(dir, "userdata.img").toPath(), new byte[10]);
		}
	}

	static List<String> names(List<AvdInfo> avds) {
		return avds.stream().map(AvdInfo::getName).collect(Collectors.toList());
	}

	@Test
	public void duplicatesAnAvdAndRunsAnEmulatorFromIt() {
		assertTrue(EmulatorUtils.listAvdNames(5000).contains("Pixel"));
		String copy = EmulatorUtils.duplicateAvd("Pixel");
		assertEquals(List.of("Pixel", copy), names(EmulatorUtils.findAvdsMatching("pixel")));
		assertEquals(2, EmulatorUtils.getUniqueAvdInstances().size());

		String adb = AndroidDeviceUtils.getAdbPath();
		EmulatorInstance emulator = EmulatorUtils.startEmulator(copy);
		long end = System.currentTimeMillis() + 10000;
		while (EmulatorUtils.getRunningEmulators(adb).isEmpty() && System.currentTimeMillis() < end) {
			com.torlelin.utils.ThreadUtils.sleep(200);
		}
		assertEquals(List.of(emulator.getDevice()), EmulatorUtils.getRunningEmulators(adb));
		EmulatorUtils.stopEmulator(emulator, adb);
		assertTrue(EmulatorUtils.getRunningEmulators(adb).isEmpty());
		assertFalse(emulator.getProcess().isAlive());
	}

	@Test
	public void readsAvdIniFiles() {
		AvdInfo tablet = EmulatorUtils.getAvdInfo("Tablet");
		assertEquals(avds + "/Tablet.avd", tablet.getPath());
		assertEquals(2048, tablet.getConfiguredRamSize());
		assertEquals("x86", tablet.getConfig().get("abi.type"));
		assertNull(EmulatorUtils.getAvdInfo("Broken"));
		assertEquals(List.of("Tablet"), names(EmulatorUtils.findAvdsMatching("Tablet")));
	}

	@Test
	public void emulatorsTakeFreePortPairs() {
		EmulatorInstance first = EmulatorUtils.startEmulator("Tablet");
		EmulatorInstance second = EmulatorUtils.startEmulator("Tablet");
		int port = first.getDevice().getPort();
		assertTrue(port % 2 == 0 && second.getDevice().getPort() > port);
		EmulatorUtils.stopEmulator(first, AndroidDeviceUtils.getAdbPath());
		EmulatorInstance third = EmulatorUtils.startEmulator("Tablet");
		assertEquals(port, (int) third.getDevice().getPort());
		EmulatorUtils.stopEmulator(second, AndroidDeviceUtils.getAdbPath());
		EmulatorUtils.stopEmulator(third, AndroidDeviceUtils.getAdbPath());
	}
}
