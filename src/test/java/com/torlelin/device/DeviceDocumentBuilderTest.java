/*
 * Tests the device list DeviceDocumentBuilder builds from several sources: devices in
 * DeviceManager, Android devices reported as connected, iOS devices and simulators read from
 * files, and the device list a cloud server serves through AgentStandIn. setUp fills every source
 * once for the whole class, so the expected order and attributes in
 * listsEachDeviceOnceFromEverySource rest on exactly these devices; adding one to any source
 * changes that list. resetSettings clears the two static AgentSettings filters after each test so
 * one test's filter cannot leak into the next.
 */
package com.torlelin.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.android.ddmlib.IDevice;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerService;
import com.torlelin.config.Settings;
import com.torlelin.device.android.AndroidDeviceManager;
import com.torlelin.settings.AgentSettings;

import standin.AgentStandIn;
import standin.CloudServerStandIn;
import standin.DeviceStandIn;

public class DeviceDocumentBuilderTest {

	/**
	 * One file per iOS device or simulator is written under this folder, and tearDown deletes the
	 * whole folder.
	 */
	private static final File IOS_STATE = new File(System.getenv("IOS_STANDIN_DIR"));
	private static AgentStandIn cloudServer;

	@BeforeClass
	public static void setUp() throws Exception {
		// app.dir is set first, so any lookup of it in the calls below already gets stubs.
		System.setProperty("app.dir", "stubs");
		CloudServerStandIn devices = new CloudServerStandIn(null);
		// register returns the AgentStandIn itself, so cloudServer both serves CloudServerService
		// through devices and gives the address stored as cloud.server.address.
		cloudServer = new AgentStandIn().register(CloudServerService.class, devices);
		Settings.getInstance().setProperty("cloud.server.address", cloudServer.getAddress());
		// Six cloud devices with different statuses; of these only the Online ones, CLOUD-1 and
		// standin-0002, appear in the full list, and MANAGED-1 appears once, as the managed
		// device, while the offline, unauthorized and error ones are left out.
		devices.add(cloudDevice("CLOUD-1", "Online"));
		devices.add(cloudDevice("standin-0002", "Online"));
		devices.add(cloudDevice("MANAGED-1", "Online"));
		devices.add(cloudDevice("CLOUD-OFF", "Unreserved Offline"));
		devices.add(cloudDevice("CLOUD-UNAUTH", "Unauthorized"));
		devices.add(cloudDevice("CLOUD-ERR", "Error: no adb"));

		// MANAGED-1 is reserved, and its boolean true is read back as audio=true; standin-0002 is
		// unreserved and MANAGED-3 offline, and MANAGED-3 is expected in no list.
		DeviceManager.getInstance().addDevice(new ManagedDevice(
				new DeviceInfo("MANAGED-1", "Pixel", "android", "13", "Pixel 7", false), "PHONE", true,
				ReservationStatus.Reserved));
		DeviceManager.getInstance().addDevice(new ManagedDevice(
				new DeviceInfo("standin-0002", "Galaxy", "android", "12", "SM-G991", false), "PHONE", false,
				ReservationStatus.Unreserved));
		DeviceManager.getInstance().addDevice(new ManagedDevice(
				new DeviceInfo("MANAGED-3", "Old", "android", "9", "Nexus", false), "PHONE", false,
				ReservationStatus.Offline));
		// one connected device, and a second one whose managed twin is unreserved
		Files.createDirectories(new File(System.getenv("ADB_STANDIN_DIR"), "devices/standin-0002").toPath());
		// The manager's connection callback is called directly for each serial, as a device event
		// would call it.
		PlatformRegistry.getInstance().getAndroidDeviceManager().deviceConnected(DeviceStandIn.create("standin-0001"));
		PlatformRegistry.getInstance().getAndroidDeviceManager().deviceConnected(DeviceStandIn.create("standin-0002"));

		// Each file's key-value lines give what the builder reports: ProductVersion 16.4.1 comes
		// back as version=16.4.1, and the simulator SIM-A comes back as serial sim-a with
		// bootStatus Booted and model IPHONE.
		Files.createDirectories(new File(IOS_STATE, "devices").toPath());
		Files.createDirectories(new File(IOS_STATE, "simulators").toPath());
		Files.writeString(new File(IOS_STATE, "devices/IOS-1").toPath(),
				"DeviceName: Test iPhone\nProductVersion: 16.4.1\nProductType: iPhone14,2\n");
		Files.writeString(new File(IOS_STATE, "simulators/SIM-A").toPath(),
				"name=iPhone 15\nruntime=com.apple.CoreSimulator.SimRuntime.iOS-17-0\n"
						+ "type=com.apple.CoreSimulator.SimDeviceType.iPhone-15\nstate=Booted\n");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		cloudServer.close();
		FileUtils.deleteDirectory(IOS_STATE);
	}

	@After
	public void resetSettings() {
		// Both filters are static fields shared by every test, so they are reset after each one.
		AgentSettings.localReservedDevicesOnly = false;
		AgentSettings.remoteDevicesOnly = false;
	}

	/**
	 * Only id and status differ between cloud devices; all share category PHONE, Android 14 and
	 * Pixel 8, which is why an online match sets OS version 14.
	 */
	private static CloudServerDeviceInfo cloudDevice(String id, String status) {
		return new CloudServerDeviceInfo(id, "Cloud " + id, status, "PHONE", "android", "14", "Pixel 8", false,
				true);
	}

	/**
	 * Builds a fresh document on each call, checks that its text starts with the XML declaration,
	 * and returns the device elements in document order.
	 */
	private static List<Element> devices() {
		Document document = DeviceDocumentBuilder.buildDevicesDocument();
		assertTrue(DeviceDocumentBuilder.toXmlString(document).startsWith("<?xml"));
		NodeList nodes = document.getDocumentElement().getElementsByTagName("device");
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static List<String> serials(List<Element> elements) {
		List<String> serials = new ArrayList<>();
		elements.forEach(e -> serials.add(e.getAttribute("serialnumber")));
		return serials;
	}

	/**
	 * Each serial is listed once, in this order: managed, connected Android, iOS device,
	 * simulator, then the cloud devices not already listed.
	 */
	@Test
	public void listsEachDeviceOnceFromEverySource() {
		List<Element> devices = devices();
		assertEquals(List.of("MANAGED-1", "standin-0001", "IOS-1", "sim-a", "CLOUD-1", "standin-0002"),
				serials(devices));
		Element managed = devices.get(0);
		assertEquals("true", managed.getAttribute("added"));
		assertEquals("true", managed.getAttribute("audio"));
		assertEquals("PHONE", managed.getAttribute("category"));
		assertEquals("false", devices.get(1).getAttribute("remote"));
		Element ios = devices.get(2);
		assertEquals("16.4.1", ios.getAttribute("version"));
		assertEquals("Booted", devices.get(3).getAttribute("bootStatus"));
		assertEquals("IPHONE", devices.get(3).getAttribute("model"));
		// CLOUD-1 is not in DeviceManager, so it is not added, yet it is reported as reserved to
		// you.
		assertEquals("false", devices.get(4).getAttribute("added"));
		assertEquals("true", devices.get(4).getAttribute("reservedtoyou"));
		// the unreserved managed device is listed only as the cloud's, and marked as added
		assertEquals("true", devices.get(5).getAttribute("added"));
		assertEquals("0", devices.get(5).getAttribute("agent"));
	}

	/**
	 * A device whose state file says offline is left out; once the file is deleted and a state
	 * change is reported, it is listed. The finally block disconnects it and removes its folder so
	 * the other tests' lists stay as expected.
	 */
	@Test
	public void listsAnAndroidDeviceOnlyOnceItIsOnline() throws Exception {
		File dir = new File(System.getenv("ADB_STANDIN_DIR"), "devices/standin-0003");
		FileUtils.writeStringToFile(new File(dir, "state"), "offline", StandardCharsets.UTF_8);
		IDevice device = DeviceStandIn.create("standin-0003");
		AndroidDeviceManager manager = PlatformRegistry.getInstance().getAndroidDeviceManager();
		try {
			manager.deviceConnected(device);
			assertFalse(serials(devices()).contains("standin-0003"));
			new File(dir, "state").delete();
			manager.deviceChanged(device, IDevice.CHANGE_STATE);
			assertTrue(serials(devices()).contains("standin-0003"));
		} finally {
			manager.deviceDisconnected(device);
			FileUtils.deleteDirectory(dir);
		}
	}

	/**
	 * localReservedDevicesOnly leaves only the reserved managed device; remoteDevicesOnly leaves
	 * only the online cloud devices, in the order they were added to the cloud server, MANAGED-1
	 * included.
	 */
	@Test
	public void settingsLimitTheSources() {
		AgentSettings.localReservedDevicesOnly = true;
		assertEquals(List.of("MANAGED-1"), serials(devices()));
		AgentSettings.localReservedDevicesOnly = false;
		AgentSettings.remoteDevicesOnly = true;
		assertEquals(List.of("CLOUD-1", "standin-0002", "MANAGED-1"), serials(devices()));
	}

	/**
	 * The lower-case serial cloud-1 still matches CLOUD-1, so this lookup ignores case and takes
	 * the cloud's version 14; CLOUD-OFF is not online, so its info is marked unavailable.
	 */
	@Test
	public void updateFromCloudServerAppliesAnOnlineMatchOrMarksUnavailable() {
		DeviceInfo known = new DeviceInfo("cloud-1", "old", "android", "10", "old", false);
		DeviceDocumentBuilder.updateFromCloudServer("cloud-1", known);
		assertTrue(known.isAvailable());
		assertEquals("14", known.getOsVersion());
		DeviceInfo gone = new DeviceInfo("CLOUD-OFF", "old", "android", "10", "old", false);
		DeviceDocumentBuilder.updateFromCloudServer("CLOUD-OFF", gone);
		assertFalse(gone.isAvailable());
	}

	@Test
	public void parsesOsVersionsAndComparesSerials() {
		// "iOS 12.4" gives 12.4 and 0.0, and "10.3.1" gives 10.3 and 1.0: major.minor first, then
		// the rest padded with .0.
		assertArrayEquals(new String[] { "12.4", "0.0" }, DeviceDocumentBuilder.parseOsVersion("iOS 12.4"));
		assertArrayEquals(new String[] { "10.3", "1.0" }, DeviceDocumentBuilder.parseOsVersion("10.3.1"));
		// a is MANAGED-1, the first device added in setUp; unlike the cloud lookup, isSameDevice
		// is case-sensitive, so c, whose serial differs only in case, does not match, and null
		// gives false.
		ManagedDevice a = DeviceManager.getInstance().getDevices().get(0);
		ManagedDevice b = new ManagedDevice(new DeviceInfo("MANAGED-1", null, null, null, null, false), "",
				false, ReservationStatus.Reserved);
		ManagedDevice c = new ManagedDevice(new DeviceInfo("managed-1", null, null, null, null, false), "",
				false, ReservationStatus.Reserved);
		assertTrue(DeviceDocumentBuilder.isSameDevice(a, b));
		assertFalse(DeviceDocumentBuilder.isSameDevice(a, c));
		assertFalse(DeviceDocumentBuilder.isSameDevice(a, null));
	}
}
