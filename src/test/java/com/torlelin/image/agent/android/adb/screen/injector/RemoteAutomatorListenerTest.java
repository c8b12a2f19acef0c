/*
 * Follows an Android device through RemoteAutomatorListener against an agent run in the test that
 * serves AndroidDevicesService. It checks the first orientation, a screen image, a monitor value,
 * the current app and a rotation. The agent version picks the transport: streams for 11.10, port
 * sockets announced to the service for 11.1, and port sockets whenever cloud.remote.api.type is
 * http. Reported steps are collected to see which init stage succeeded or failed.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.config.Settings;
import com.torlelin.device.Orientation;
import com.torlelin.device.StepReporter;
import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.MonitorManager;

import standin.AgentStandIn;
import standin.AndroidDevicesStandIn;

public class RemoteAutomatorListenerTest {
	@Rule
	public TemporaryFolder appDir = new TemporaryFolder();

	/**
	 * A CopyOnWriteArrayList lets steps be added and read from different threads without locking.
	 */
	private final List<String> steps = new CopyOnWriteArrayList<>();
	private final StepReporter reporter = new StepReporter() {
		public void startStep(String step) {
			steps.add("start " + step);
		}

		public void endStep(String step, String status) {
			steps.add(status + " " + step);
		}

		// Failures are recorded like other step ends, with the status before the step name, as in
		// "Failure 4. Init uiautomator screen listener".
		public void endStepWithError(String step, String status, Throwable error) {
			steps.add(status + " " + step);
		}
	};

	@Test
	public void followsDeviceOverTheStreamsOfANewAgent() throws Exception {
		follow("11.10", "createMonitorsStream dev-11.10", "createScreenStream dev-11.10");
	}

	@Test
	public void followsDeviceOverThePortSocketsOfAnOlderAgent() throws Exception {
		follow("11.1", "announced monitor dev-11.1", "announced images dev-11.1");
	}

	private void follow(String version, String... expectedCalls) throws Exception {
		String serial = "dev-" + version;
		// Try-with-resources closes the agent and the service even when an assertion fails.
		try (AgentStandIn agent = new AgentStandIn(); AndroidDevicesStandIn service = new AndroidDevicesStandIn(version)) {
			agent.register(AndroidDevicesService.class, service);
			AndroidDevicesStandIn.Device device = service.addDevice(serial, 40, 60);
			device.battery = 42;
			RemoteAutomatorListener listener = new RemoteAutomatorListener(agent.getHost(), agent.getPort(), false,
					serial, AgentManagementClientFactory.createAndroidService(agent.getHost(), agent.getPort(), 0, false));
			// Orientations reach the callback apart from the test's own calls, so they go through
			// a blocking queue, and each one is awaited for up to five seconds.
			BlockingQueue<Orientation> turns = new LinkedBlockingQueue<>();
			listener.setOrientationCallback(turns::add);
			listener.init(true, reporter);

			// The 40 by 60 device is first reported as PORTRAIT, before any rotation.
			assertEquals(Orientation.PORTRAIT, turns.poll(5, SECONDS));
			BufferedImage image = listener.pollImage(5000);
			assertEquals(40, image.getWidth());
			assertEquals(60, image.getHeight());
			assertEquals("42", MonitorManager.getInstance().getMonitor(serial).getValue("battery"));
			assertEquals("com.android.launcher", listener.getCurrentAppPackage());
			assertEquals(".Launcher", listener.getCurrentAppActivity());

			// Rotation 1 on the device is reported as LANDSCAPE, and getOrientation then holds the
			// raw value 1.
			device.rotation = 1;
			assertEquals(Orientation.LANDSCAPE, turns.poll(5, SECONDS));
			assertEquals(1, listener.getOrientation().get());
			listener.setScreenListening(false);
			listener.stop();
			// The service calls are checked after stop and show which transport the version chose;
			// the whole call list serves as the failure message.
			for (String call : expectedCalls) {
				assertTrue(service.calls + "", service.calls.contains(call));
			}
			assertTrue(steps.contains("Success 3. Init uiautomator monitor listener"));
			assertTrue(steps.contains("Success 4. Init uiautomator screen listener"));
		}
	}

	@Test
	public void screenListeningStartsAgainAfterAFailedStartAndAfterTurningOff() throws Exception {
		// The first createScreenStream call throws, so init fails at the screen stage while later
		// starts succeed.
		try (AgentStandIn agent = new AgentStandIn(); AndroidDevicesStandIn service = new AndroidDevicesStandIn("11.10") {
			private volatile boolean failed;

			@Override
			public InputStream createScreenStream(String serialNumber) {
				if (!failed) {
					failed = true;
					throw new IllegalStateException("screen busy");
				}
				return super.createScreenStream(serialNumber);
			}
		}) {
			agent.register(AndroidDevicesService.class, service);
			service.addDevice("dev-again", 40, 60);
			RemoteAutomatorListener listener = new RemoteAutomatorListener(agent.getHost(), agent.getPort(), false,
					"dev-again", null);
			try {
				listener.init(true, reporter);
				fail();
			} catch (InternalException e) {
				assertTrue(steps.contains("Failure 4. Init uiautomator screen listener"));
			}
			// Screen listening must start after the failed init and again after being turned off,
			// delivering images each time.
			listener.setScreenListening(true);
			assertNotNull(listener.pollImage(5000));
			assertNotNull(listener.pollImage(5000));
			listener.setScreenListening(false);
			// The pause lets the stopped screen stream wind down before it is started again.
			Thread.sleep(300);
			listener.setScreenListening(true);
			assertNotNull(listener.pollImage(5000));
			listener.stop();
		}
	}

	@Test
	public void usesThePortSocketsWhenTheRemoteApiIsHttp() throws Exception {
		// app.dir is saved here and restored in finally, because this test changes a JVM-wide
		// property that the other tests leave alone.
		String dir = System.getProperty("app.dir");
		System.setProperty("app.dir", appDir.getRoot().getPath());
		try (AgentStandIn agent = new AgentStandIn(); AndroidDevicesStandIn service = new AndroidDevicesStandIn("12.0")) {
			// With the remote API type set to http, even a 12.0 agent is reached over the port
			// sockets, not the monitors stream.
			Settings.getInstance().setProperty("cloud.remote.api.type", "http");
			agent.register(AndroidDevicesService.class, service);
			service.addDevice("dev-http", 40, 60);
			RemoteAutomatorListener listener = new RemoteAutomatorListener(agent.getHost(), agent.getPort(), false,
					"dev-http", null);
			listener.init(false, reporter);
			listener.stop();
			assertTrue(service.calls.contains("startUIAutomatorMonitorConnection dev-http"));
			assertFalse(service.calls.contains("createMonitorsStream dev-http"));
		} finally {
			if (dir == null) {
				System.clearProperty("app.dir");
			} else {
				System.setProperty("app.dir", dir);
			}
		}
	}
}
