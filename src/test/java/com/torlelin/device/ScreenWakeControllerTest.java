/*
 * Checks that ScreenWakeController, after about three minutes without activity, asks for
 * RATE_3000, that wakeScreen switches to RATE_500 and restarts the idle timer, and that stop ends
 * the monitor thread.
 */
package com.torlelin.device;

import static org.junit.Assert.*;

import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.utils.ElapsedTimer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ScreenWakeControllerTest {

	@Test
	public void slowsTheScreenWhenIdleAndRestoresItOnActivity() throws Exception {
		List<ScreenRunMode> modes = new CopyOnWriteArrayList<ScreenRunMode>();
		ScreenWakeController wake = new ScreenWakeController(new DeviceClient() {
			public String getName() {
				return "phone";
			}
			public String getSerialNumber() {
				return "standin-0001";
			}
		}).startMonitor(modes::add);
		// three minutes pass without activity
		Field started = ElapsedTimer.class.getDeclaredField("startTime");
		started.setAccessible(true);
		started.setLong(wake.idleTimer, System.currentTimeMillis() - 181000L);
		// Polls for up to five seconds for the monitor to report a mode.
		long end = System.currentTimeMillis() + 5000;
		while (modes.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(List.of(ScreenRunMode.RATE_3000), modes);

		wake.wakeScreen();
		assertEquals(List.of(ScreenRunMode.RATE_3000, ScreenRunMode.RATE_500), modes);
		assertTrue(wake.idleTimer.getTime() < 1000);
		wake.stop();
		// The pause gives the monitor thread time to see stop and end before the thread names are
		// checked.
		Thread.sleep(1200);
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("standin-0001 wake monitor")));
	}
}
