/*
 * Tests ScreenCaptureThread, the thread that takes screen frames of one Android device, using
 * ScreenDeviceStandIn and the agent classes from the standin package. Each test builds the thread
 * with a DeviceInfo and a red-to-blue flag, starts it, and checks the frames it gives from adb
 * screenshots, from a set MinicapCollector or from a remote automator listener. The class-wide
 * device has its display set to 40x60 before all tests and cleared after them. A bus listener
 * records frames and connection flags; it is added before each test and removed after it. Every
 * test must assign the capture field, because JUnit makes a new instance per test and stop closes
 * that field.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceStatusRegistry;
import com.torlelin.device.Orientation;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.capture.CaptureEventBus;
import com.torlelin.device.capture.CapturedFrame;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

import standin.AgentStandIn;
import standin.AndroidDevicesStandIn;
import standin.DeviceStandIn;
import standin.ScreenDeviceStandIn;

public class ScreenCaptureThreadTest {
	/**
	 * Serial shared by ScreenDeviceStandIn and the DeviceInfo of the adb tests, so frames and
	 * status entries line up with the device.
	 */
	private static final String SERIAL = "standin-0001";
	private static ScreenDeviceStandIn standIn;
	private static AndroidDevice device;

	/**
	 * Copy-on-write lists let the listener add entries while the test thread reads them, since the
	 * bus may call the listener from a thread other than the test's.
	 */
	private final List<CapturedFrame> frames = new CopyOnWriteArrayList<>();
	private final List<Boolean> connections = new CopyOnWriteArrayList<>();
	private final CaptureEventBus.CaptureListener events = new CaptureEventBus.CaptureListener() {
		public void onNewCapture(CapturedFrame frame) {
			frames.add(frame);
		}

		public void onConnection(DeviceInfo deviceInfo, boolean connected) {
			connections.add(connected);
		}
	};
	private ScreenCaptureThread capture;

	@BeforeClass
	public static void useStandIns() throws Exception {
		// new File("stubs") resolves against the working directory, so these tests must run from
		// the project root for app.dir to point at the stubs folder.
		System.setProperty("app.dir", new File("stubs").getAbsolutePath());
		standIn = new ScreenDeviceStandIn(SERIAL);
		device = new AndroidDevice(DeviceStandIn.create(standIn));
		// Every adb test below relies on this file: frames come out 40 wide and 60 high.
		standIn.adb(10000, "shell", "echo 40x60 > \"$DEVICE_DIR/display\"");
	}

	@AfterClass
	public static void restoreDisplay() throws Exception {
		// Deletes the display file written in useStandIns.
		standIn.adb(10000, "shell", "rm \"$DEVICE_DIR/display\"");
	}

	@Before
	public void listen() {
		CaptureEventBus.INSTANCE.addListener(events);
	}

	@After
	public void stop() throws InterruptedException {
		CaptureEventBus.INSTANCE.removeListener(events);
		capture.close();
		// join with a timeout returns after 5 s even if the thread is still running, so a thread
		// that does not end cannot hang the suite.
		capture.join(5000);
	}

	private ScreenCaptureThread start(DeviceInfo info, boolean redToBlue) {
		// Stored in the field so that stop can close this thread after the test.
		capture = new ScreenCaptureThread(device, info, redToBlue);
		capture.start();
		return capture;
	}

	@Test
	public void capturesAdbScreenshotsOfTheDevice() throws Exception {
		DeviceInfo info = new DeviceInfo(SERIAL);
		// With redToBlue false, the first frame keeps the red top-left pixel that the device
		// draws.
		BufferedImage image = start(info, false).fetchImage(true, false).getImage();
		assertEquals(new Dimension(40, 60), capture.getImageSize());
		assertEquals(0xff0000, image.getRGB(0, 0) & 0xffffff);
		// The thread records the frame size as the text "40x60" in the status registry under this
		// same DeviceInfo.
		assertEquals("40x60", DeviceStatusRegistry.getInstance().getDeviceStatus(info).getScreenSize());
		CapturedFrame next = capture.fetchImage(true, false);
		// A second fetch must give a frame whose index is at least 1.
		assertTrue(next.getIndex() >= 1);
		// The bus frames carry the very DeviceInfo instance passed in, not an equal copy.
		assertSame(info, frames.get(0).getDeviceInfo());
		// Closed and joined here, before the check, so that the disconnect event has been
		// recorded; stop then closes it a second time, so close must tolerate being called twice.
		capture.close();
		capture.join(5000);
		// Exactly one connection event with false, so starting the adb capture posts no
		// connected-true event.
		assertEquals(Arrays.asList(false), connections);
	}

	@Test
	public void swapsRedAndBlueWhenAsked() {
		// With redToBlue true, the red top-left pixel of the adb frame comes out pure blue.
		assertEquals(0x0000ff, start(new DeviceInfo(SERIAL), true).fetchImage(true, false).getImage().getRGB(0, 0) & 0xffffff);
	}

	@Test
	public void turnsPortraitFramesWhenTheTrackerSaysLandscape() {
		DeviceInfo info = new DeviceInfo(SERIAL);
		// The tracker is set to landscape before the thread starts, so the first frame is already
		// turned.
		info.getOrientationTracker().onOrientationChanged(Orientation.LANDSCAPE);
		BufferedImage image = start(info, false).fetchImage(true, false).getImage();
		// The 40x60 portrait frame is turned to 60 wide and 40 high, and its bottom-left pixel
		// must be red.
		assertEquals(new Dimension(60, 40), new Dimension(image.getWidth(), image.getHeight()));
		assertEquals(0xff0000, image.getRGB(0, 39) & 0xffffff);
		assertTrue(capture.isLandscape());
	}

	@Test
	public void takesTheFramesOfASetCollector() {
		DeviceInfo info = new DeviceInfo(SERIAL);
		// With minicap enabled, the 30x20 size below proves the frame came from the collector and
		// not from the 40x60 adb display.
		info.setMinicapEnabled(true);
		// The queue holds one frame; nextImage polls it with a 100 ms timeout and returns null
		// once the queue is empty.
		BlockingQueue<BufferedImage> minicap = new LinkedBlockingQueue<>();
		BufferedImage frame = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		frame.setRGB(0, 0, 0xff0000);
		minicap.add(frame);
		// Built directly instead of through start, because the collector has to be set before the
		// thread starts.
		capture = new ScreenCaptureThread(device, info, true);
		capture.setMinicapCollector(new MinicapCollector() {
			public BufferedImage nextImage() {
				try {
					return minicap.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// An interrupt while polling is treated like an empty queue: no frame.
					return null;
				}
			}

			public boolean isAlive() {
				return true;
			}
		});
		capture.start();
		capture.waitForOrientation(true, true);
		BufferedImage image = capture.fetchImage(false, false).getImage();
		// The collector frame passes through unturned at 30x20, and redToBlue true turns its red
		// top-left pixel blue.
		assertEquals(new Dimension(30, 20), new Dimension(image.getWidth(), image.getHeight()));
		assertEquals(0x0000ff, image.getRGB(0, 0) & 0xffffff);
		// isLandscape is true here, for a frame that is 30 wide and 20 high.
		assertTrue(capture.isLandscape());
	}

	@Test
	public void keepsCapturingThroughOccasionalErrors() throws Exception {
		DeviceInfo info = new DeviceInfo(SERIAL);
		info.setMinicapEnabled(true);
		// The test passes once nextImage has been called 40 times within 5 s.
		CountDownLatch calls = new CountDownLatch(40);
		capture = new ScreenCaptureThread(device, info, false);
		capture.setMinicapCollector(new MinicapCollector() {
			public BufferedImage nextImage() {
				calls.countDown();
				// Trace: the first call leaves 39, which is odd, so it throws; the second leaves
				// 38 and returns an image after 20 ms. Calls therefore alternate between failing
				// and succeeding, and the thread must keep calling after each exception to reach
				// zero.
				if (calls.getCount() % 2 == 1) {
					throw new IllegalStateException("transient");
				}
				ThreadUtils.sleep(20);
				// The last call leaves 0, which is even, and returns null; the 19 successes before
				// it each return a 30x20 image, about 400 ms of sleeping in all.
				return calls.getCount() > 0 ? new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB) : null;
			}

			public boolean isAlive() {
				return true;
			}
		});
		capture.start();
		assertTrue(calls.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void takesTheFramesOfARemoteAutomator() throws Exception {
		// Both are closed at the end of the try; the agent serves one AndroidDevicesService
		// reporting version "11.2".
		try (AgentStandIn agent = new AgentStandIn(); AndroidDevicesStandIn service = new AndroidDevicesStandIn("11.2")) {
			agent.register(AndroidDevicesService.class, service);
			// Portrait size 24x36 with rotation 0, so frames from this device stay 24 wide and 36
			// high.
			service.addDevice("remote-1", 24, 36);
			// The listener talks to the loopback address and port of AgentStandIn.
			RemoteAutomatorListener remote = new RemoteAutomatorListener(agent.getHost(), agent.getPort(), false,
					"remote-1", null);
			// A reporter that ignores every step.
			remote.init(false, new StepReporter() {
				public void startStep(String step) {
				}

				public void endStep(String step, String status) {
				}

				public void endStepWithError(String step, String status, Throwable error) {
				}
			});
			DeviceInfo info = new DeviceInfo("remote-1");
			info.setAutomatorEnabled(true);
			capture = new ScreenCaptureThread(device, info, false);
			capture.setListener(AutomatorScreenListener.of(remote));
			capture.start();
			// The size comes from the remote device's 24x36 screen, not from the 40x60 adb
			// display, so the automator listener is the frame source.
			assertEquals(new Dimension(24, 36), capture.getImageSize());
			// Stops the remote listener before the try closes the agent and service; the capture
			// thread itself is closed in stop.
			remote.stop();
		}
	}

	@Test
	public void fetchFailsWhenNoImageComes() {
		DeviceInfo info = new DeviceInfo(SERIAL);
		// With adb screenshots turned off and no collector or listener set, fetchImage(true, true)
		// must throw instead of returning; fail catches the case where it returns.
		info.setAdbScreenshotEnabled(false);
		try {
			start(info, false).fetchImage(true, true);
			fail();
		} catch (InternalException e) {
			assertEquals(InternalException.DEVICE_INTERACTION, e.getCauseId());
		}
	}
}
