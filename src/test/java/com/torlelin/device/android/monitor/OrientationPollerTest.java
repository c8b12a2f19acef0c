package com.torlelin.device.android.monitor;

import static org.junit.Assert.*;

import com.android.ddmlib.IShellOutputReceiver;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceRef;
import com.torlelin.utils.OutputChannel;
import com.torlelin.utils.concurrent.Timeout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

public class OrientationPollerTest {
	static final String SERIAL = "standin-0001", DIR = "/data/local/tmp/orientation";
	final AndroidDevice device = new AndroidDevice(SERIAL, Timeout.of(10000));
	final List<Orientation> heard = new CopyOnWriteArrayList<>();
	OrientationPollerBase poller;

	@BeforeClass
	public static void useStandInAdb() {
		System.setProperty("app.dir", "stubs");
	}

	@After
	public void stop() throws Exception {
		if (poller != null) {
			poller.stopPolling();
		}
		turn(0);
		for (int i = 0; i < 50 && !monitors().isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	static String adb(String... args) throws Exception {
		ProcessBuilder b = new ProcessBuilder(AdbTool.runner.adbPath(), "-s", SERIAL);
		b.command().addAll(List.of(args));
		return AdbTool.runner.run(b, OutputChannel.BOTH, Timeout.of(10000)).toString();
	}

	static void turn(int rotation) throws Exception {
		adb("shell", "settings", "put", "system", "user_rotation", "" + rotation);
	}

	static ProcessBuilder rotationQuery() {
		return new ProcessBuilder(AdbTool.runner.adbPath(), "-s", SERIAL, "shell", "dumpsys", "window", "displays");
	}

	/** The monitor scripts running for this JVM. */
	static List<ProcessHandle> monitors() {
		return ProcessHandle.current().descendants()
				.filter(p -> p.info().commandLine().orElse("").contains("monitor_orientation.sh"))
				.collect(Collectors.toList());
	}

	void awaitOrientation(Orientation o) throws InterruptedException {
		for (int i = 0; i < 40 && poller.getOrientation() != o; i++) {
			Thread.sleep(100);
		}
		assertEquals(o, poller.getOrientation());
	}

	@Test
	public void pollerReportsTurnsUntilStopped() throws Exception {
		poller = device.startOrientationPoller(DIR, rotationQuery(), null, heard::add);
		assertEquals(Orientation.PORTRAIT, poller.getOrientation());
		assertEquals("1080x1920", poller.getScreenSize());
		assertTrue(poller.isRunning());
		turn(1);
		awaitOrientation(Orientation.LANDSCAPE);
		assertEquals(List.of(Orientation.LANDSCAPE), heard);
		poller.stopPolling();
		Thread.sleep(1500);
		assertTrue(monitors().isEmpty());
		turn(0);
		Thread.sleep(1000);
		assertEquals(Orientation.LANDSCAPE, poller.getOrientation());
	}

	/** A ddmlib shell backend that counts its calls and can lose its connection. */
	public static class Backend extends DeviceStandIn {
		final AtomicInteger calls = new AtomicInteger();
		volatile boolean connected = true;

		Backend() {
			super(SERIAL);
		}

		@Override
		public void executeShellCommand(String command, IShellOutputReceiver receiver, long timeout, TimeUnit unit)
				throws IOException {
			calls.incrementAndGet();
			if (!connected) {
				throw new IOException("connection lost");
			}
			super.executeShellCommand(command, receiver, timeout, unit);
		}
	}

	@Test
	public void backendPollsOnAFixedDelayUntilStopped() throws Exception {
		Backend shell = new Backend();
		poller = device.startOrientationPoller(DIR, rotationQuery(), new AndroidDeviceRef(DeviceStandIn.create(shell)),
				heard::add);
		assertTrue(monitors().isEmpty());
		turn(1);
		awaitOrientation(Orientation.LANDSCAPE);
		poller.stopPolling();
		Thread.sleep(500);
		int calls = shell.calls.get();
		Thread.sleep(1000);
		assertEquals(calls, shell.calls.get());
	}

	@Test
	public void backendThatStopsAnsweringGivesWayToTheMonitor() throws Exception {
		Backend shell = new Backend();
		poller = device.startOrientationPoller(DIR, rotationQuery(), new AndroidDeviceRef(DeviceStandIn.create(shell)),
				heard::add);
		shell.connected = false;
		turn(1);
		awaitOrientation(Orientation.LANDSCAPE);
		assertFalse(monitors().isEmpty());
	}

	@Test
	public void killedMonitorIsRestarted() throws Exception {
		poller = device.startOrientationPoller(DIR, rotationQuery(), null, heard::add);
		List<ProcessHandle> first = monitors();
		assertFalse(first.isEmpty());
		first.forEach(ProcessHandle::destroy);
		turn(1);
		awaitOrientation(Orientation.LANDSCAPE);
		assertFalse(monitors().isEmpty());
		assertTrue(monitors().stream().noneMatch(first::contains));
	}

	@Test
	public void monitorWithoutIdLineStopsThePoller() throws Exception {
		File script = File.createTempFile("monitor", ".sh");
		Files.writeString(script.toPath(), "echo monitor_orientation started\nsleep 30\n");
		adb("push", script.getPath(), "/data/local/tmp/noid/monitor_orientation.sh");
		script.delete();
		poller = new ShellOrientationPoller(device, rotationQuery(), "/data/local/tmp/noid", "1080x1920",
				Orientation.PORTRAIT, 1, null);
		assertFalse(poller.isRunning());
		Thread.sleep(1000);
		assertTrue(monitors().isEmpty());
	}
}
