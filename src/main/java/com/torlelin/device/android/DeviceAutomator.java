/*
 * Lists the commands an Android automation process offers the rest of the agent: single touches
 * and touch phases, two-pointer gestures and swipes, hardware and repeated keys, text entry, view
 * lookup and dumps, screen stream tuning, battery monitoring and device queries. Touch and key
 * calls report success as a boolean, while the two text operations return an OperationResult.
 */
package com.torlelin.device.android;

import com.torlelin.device.DeviceKey;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

/**
 * The operations an automation process on an Android device offers: touches, keys, text, the
 * screen stream settings and the device's own queries.
 */
public interface DeviceAutomator {

	boolean setOrientation(String orientation);

	String dumpViewHierarchy();

	void terminate();

	boolean click(int x, int y);

	boolean doubleClick(int x, int y, long duration);

	boolean longClick(int x, int y, long duration);

	boolean touchDown(int x, int y);

	boolean touchDownWithResponse(int x, int y, boolean isResponse);

	boolean touchUp(int x, int y);

	boolean touchUpWithResponse(int x, int y, boolean isResponse);

	boolean touchMove(int x, int y);

	boolean touchMoveWithResponse(int x, int y, boolean isResponse);

	String getForegroundPackage();

	void performTwoPointerGesture(Point c1s, Point c1e, Point c2s, Point c2e, int duration);

	boolean swipe(int x1, int y1, int x2, int y2, long duration);

	boolean swipeSmooth(long screenHideLatencyMs, int x1, int y1, int x2, int y2, long duration,
			boolean addPause, Dimension screenSize);

	Rectangle identify(String t, String s, int pos, boolean click, boolean sendText, String text);

	boolean injectText(String text);

	boolean pressKeyRepeat(DeviceKey key, boolean isResponse, int repeat);

	boolean unlockDevice();

	boolean pressHardwareKey(HardwareKey key);

	void waitForIdle();

	void performSwipeWithMode(boolean zoomIn, boolean horizontalMode, int x, int y, int swipeLength);

	String runAdbCommand(String... params);

	void typeText(String key, int modifiers, boolean isSync);

	void setBlockInstructions(BlockInstractions instructions);

	void setBatteryMonitor(boolean monitor);

	void stopBatteryMonitor();

	String getDeviceTime();

	OperationResult sendTextOperation(String type, int prevIdx, int prevCount, int idx, int count, String text);

	OperationResult swipeTextOperation(String type, int prevIdx, int prevCount, int idx, int count, String text);

	boolean handleActionKey(KeyEvent event);

	/**
	 * These four setters match the ScreenSettings getters (quality, image rate, window size,
	 * rate), so a new automation can be given a device's stream settings one by one.
	 */
	void setQuality(int quality);

	void setImageScaleRate(int imageRate);

	void setWindowSize(int windowSize);

	void setScreenDeltaDelay(int screenRate);

	void setSimpleSwipe(boolean isSimple);

	/**
	 * Takes the enum rather than a string, so only the names UiAutomatorDeviceProp lists (model,
	 * manufacturer, screenSize) can be asked for.
	 */
	String getDeviceProp(UiAutomatorDeviceProp prop);
}
