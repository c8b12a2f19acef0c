package com.torlelin.device.android.monitor;

import static com.torlelin.device.android.monitor.OrientationPollerTest.*;
import static org.junit.Assert.*;

import com.torlelin.device.Orientation;
import com.torlelin.utils.concurrent.Timeout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScreenSizeOrientationPollerTest {
	final AndroidDevice device = new AndroidDevice(SERIAL, Timeout.of(10000));

	@Before
	public void pushScript() throws Exception {
		useStandInAdb();
		adb("push", "src/main/resources/com/torlelin/device/android/monitor/displaysize.sh", DIR + "/displaysize.sh");
	}

	@After
	public void turnBack() throws Exception {
		turn(0);
	}

	@Test
	public void displaySizes() {
		ScreenSizeOrientationPoller p = new ScreenSizeOrientationPoller(device, rotationQuery(), DIR, null, null, null);
		assertEquals("1080x1920", p.getScreenSize());
		assertEquals(Orientation.PORTRAIT, p.getOrientation());
		assertEquals("1920x1080", p.parseScreenSize("init=1080x1920\ncur=1920x1080\n", true));
		assertEquals("720x1280", p.parseScreenSize("DisplayWidth=720 DisplayHeight=1280", true));
		assertNull(p.parseScreenSize("DisplayWidth=720 DisplayWidth=800 DisplayHeight=1280", true));
		assertNull(p.parseScreenSize("no display", true));
	}

	@Test
	public void startedTurnedItQueriesTheRotation() throws Exception {
		turn(1);
		ScreenSizeOrientationPoller p = new ScreenSizeOrientationPoller(device, rotationQuery(), DIR, null, null, null);
		assertEquals(Orientation.LANDSCAPE, p.getOrientation());
		turn(2);
		p.run();
		assertEquals(Orientation.PORTRAIT, p.getOrientation());
		turn(3);
		p.run();
		assertEquals(Orientation.LANDSCAPE, p.getOrientation());
		turn(0);
		p.run();
		assertEquals(Orientation.PORTRAIT, p.getOrientation());
	}
}
