package com.torlelin.device.ios.base;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.CommandParams;

/**
 * Controls an iOS device: {@code RemoteIosDevice} through an agent's services, {@code XCAutomationDevice}
 * through the device's XC runner. Where the two name one action differently, each name defaults to the
 * other, so each class writes only its own; an action only one side has fails on the other.
 */
public interface IosDeviceApi {

	String getDeviceSerialNumber();

	boolean isAlive();

	boolean ping();

	/** Makes sure the device's XC connection is up. */
	String restartConnection();

	void ensureDeviceStable();

	void close();

	String getVersion();

	String getFrontMostApp();

	String getFrontMostAppDisplayName();

	void click(int x, int y, boolean longTap);

	void longClick(int x, int y, long duration);

	void type(String text);

	void clearText(Point elementCenter);

	void closeKeyboard();

	void clearSafariCache();

	String getOrientation(boolean applicationOrientation);

	void pinch(Point point1, Point point2, Point point3, Point point4, long duration);

	String[] getPickerValues(String name, int x, int y, int w, int h, int wheel, DumpOptions options);

	void setQuality(int quality);

	void setImageRate(long rate);

	void setImageScaleFactor(int factor);

	String getDeviceTime();

	Dimension getScreenSize();

	void performGesture(String gesture, int duration);

	/** Talks to the voice assistant; needs iOS 11. */
	default void activateVoiceAssistance(String text) {
		throw unsupported("Voice assistance");
	}

	/** Pixels per point of the model's screen: 3 for the Plus, Max, X and XS models, 2 for the others. */
	default double calculateModelFactor(String model) {
		return model != null && model.matches(".*(Plus|Max|\\bXS?)\\b.*") ? 3 : 2;
	}

	/** A generation from {@code IosDeviceTypes.getIosType} as a number: "10.3" is 10.3; 0 when unknown. */
	default double toIosTypeValue(String iosType) {
		return iosType == null ? 0 : Double.parseDouble(iosType);
	}

	default double getModelFactor() {
		throw unsupported("getModelFactor");
	}

	default boolean relaunchApp() {
		throw unsupported("relaunchApp");
	}

	default double getIosType() {
		throw unsupported("getIosType");
	}

	default String evaluateScript(String script) {
		throw unsupported("evaluateScript");
	}

	default boolean unlockDevice() {
		throw unsupported("unlockDevice");
	}

	default void repeatedClick(int x, int y, boolean down, int count, int downTime, int timeBetweenClicks) {
		multiClick(x, y, down, count, downTime, timeBetweenClicks);
	}

	default void multiClick(int x, int y, boolean down, int count, int downTime, int timeBetweenClicks) {
		repeatedClick(x, y, down, count, downTime, timeBetweenClicks);
	}

	default void toggleKeyboard() {
		toggleKeyboardConnection();
	}

	default void toggleKeyboardConnection() {
		toggleKeyboard();
	}

	default String dump(DumpOptions options) {
		return getDump(options);
	}

	default String getDump(DumpOptions options) {
		return dump(options);
	}

	default void sendSwipe(int fromX, int fromY, int toX, int toY, long millis, boolean flag, int downTime) {
		swipe(fromX, fromY, toX, toY, millis, flag, downTime);
	}

	default void swipe(int fromX, int fromY, int toX, int toY, long millis, boolean flag, int downTime) {
		sendSwipe(fromX, fromY, toX, toY, millis, flag, downTime);
	}

	default void changeOrientation(boolean landscape) {
		setOrientation(landscape);
	}

	default void setOrientation(boolean landscape) {
		changeOrientation(landscape);
	}

	default void select(String name, int x, int y, int w, int h, String slot, String value, boolean flag1,
			boolean flag2, DumpOptions options) {
		setPickerValue(name, x, y, w, h, slot, value, flag1, flag2, options);
	}

	default void setPickerValue(String name, int x, int y, int w, int h, String slot, String value, boolean flag1,
			boolean flag2, DumpOptions options) {
		select(name, x, y, w, h, slot, value, flag1, flag2, options);
	}

	default void movePickerWheelBy(String name, int x, int y, int w, int h, String slot, int steps, String text,
			DumpOptions options) {
		movePickerBySteps(name, x, y, w, h, slot, steps, text, options);
	}

	default void movePickerBySteps(String name, int x, int y, int w, int h, String slot, int steps, String text,
			DumpOptions options) {
		movePickerWheelBy(name, x, y, w, h, slot, steps, text, options);
	}

	default void handleAllAlerts(Map<String, Object> rules) {
		closeAlerts(rules);
	}

	default void closeAlerts(Map<String, Object> rules) {
		handleAllAlerts(rules);
	}

	/** Closes the alerts by the rules; true when there were any. */
	default boolean didHandleAllAlerts(Map<String, Object> rules, DumpOptions options) {
		return handleAlerts(rules, options);
	}

	default boolean handleAlerts(Map<String, Object> rules, DumpOptions options) {
		return didHandleAllAlerts(rules, options);
	}

	default void setAlertsHandlingRules(Map<String, Object> rules) {
		setAlertHandlingRules(rules);
	}

	default void setAlertHandlingRules(Map<String, Object> rules) {
		setAlertsHandlingRules(rules);
	}

	default void clickVolume(boolean up) {
		pressVolume(up);
	}

	default void pressVolume(boolean up) {
		clickVolume(up);
	}

	default void clickPower() {
		pressPower();
	}

	default void pressPower() {
		clickPower();
	}

	default void launch(String bundleId, long timeout, CommandParams params) {
		launchApp(bundleId, timeout, params);
	}

	default void launchApp(String bundleId, long timeout, CommandParams params) {
		launch(bundleId, timeout, params);
	}

	default void home() {
		pressHome();
	}

	default void pressHome() {
		home();
	}

	default void doubleHome() {
		pressDoubleHome();
	}

	default void pressDoubleHome() {
		doubleHome();
	}

	default String getLocalWiFiAddress() {
		return getLocalIp();
	}

	default String getLocalIp() {
		return getLocalWiFiAddress();
	}

	default String getDeviceLockStatus() {
		return getLockStatus();
	}

	default String getLockStatus() {
		return getDeviceLockStatus();
	}

	/** Sets the caller's dump limits (a JSON object) over the defaults. */
	default void setParameters(String params) {
		setDumpParameters(params);
	}

	default void setDumpParameters(String params) {
		setParameters(params);
	}

	private static InternalException unsupported(String what) {
		return new InternalException(null, what + " is not supported here.", InternalException.USER_INPUT_ERROR);
	}
}
