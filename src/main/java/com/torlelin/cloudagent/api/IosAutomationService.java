/*
 * Declares the calls on an agent's iOS devices; each takes the device's serial number first. A
 * client from AgentManagementClientFactory.createIosAutomationService sends each call as one
 * serialized Request that carries the method name and its parameter-type names, so on the agent an
 * overload with dumpJson is told apart from one without only by that list. Every argument,
 * including each value in an options or rules map, must be serializable. Otherwise the write fails
 * with an IOException and the client closes its connection.
 */
package com.torlelin.cloudagent.api;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

/**
 * The agent's service that drives its iOS devices (each named by its serial number) through their XC
 * runners. The methods with a trailing dumpJson carry the caller's dump options and limits
 * ({@code DumpOptions.getAsJson()}); agents before 11.3 lack them.
 */
public interface IosAutomationService {

	/**
	 * The proxy unboxes this boolean from the reply's value, so a null value ends in a
	 * NullPointerException.
	 */
	boolean launchPaltielAgain(String serial);

	String getVersion(String serial);

	void click(String serial, int x, int y, boolean longTap);

	void repeatedClick(String serial, int x, int y, boolean addLocationOffset, int count, int frequency,
			int longTapEveryNClicks);

	void type(String serial, String text);

	void clearText(String serial, Point elementCenter);

	void closeKeyboard(String serial);

	void toggleKeyboardConnection(String serial);

	void clearSafariCache(String serial);

	String dump(String serial, String dumpJson);

	void sendSwipe(String serial, int fromX, int fromY, int toX, int toY, long swipeTime, boolean extractText,
			int jaggedFactor);

	void longClick(String serial, int x, int y, long duration);

	void changeOrientation(String serial, boolean landscape);

	String getOrientation(String serial, boolean applicationOrientation);

	/**
	 * The four Points travel as serialized java.awt.Point objects.
	 */
	void pinch(String serial, Point from1, Point from2, Point to1, Point to2, long duration);

	void select(String serial, String name, int x, int y, int w, int h, String subElementName,
			String automationType, boolean multiSelect, boolean extractText);

	void select(String serial, String name, int x, int y, int w, int h, String subElementName,
			String automationType, boolean multiSelect, boolean extractText, String dumpJson);

	void movePickerWheelBy(String serial, String name, int x, int y, int w, int h, String subElementName,
			int count, String automationType);

	void movePickerWheelBy(String serial, String name, int x, int y, int w, int h, String subElementName,
			int count, String automationType, String dumpJson);

	/**
	 * The array is the reply's value, cast to String[] by the proxy.
	 */
	String[] getPickerValues(String serial, String name, int x, int y, int w, int h, int maxValues);

	String[] getPickerValues(String serial, String name, int x, int y, int w, int h, int maxValues,
			String dumpJson);

	void setImageQuality(String serial, int quality);

	String getDeviceTime(String serial);

	/**
	 * The options map is serialized with the call, so each of its values must be serializable as
	 * well.
	 */
	void handleAllAlerts(String serial, Map<String, Object> options);

	boolean didHandleAllAlerts(String serial, Map<String, Object> options);

	boolean didHandleAllAlerts(String serial, Map<String, Object> options, String dumpJson);

	void setAlertsHandlingRules(String serial, Map<String, Object> rules);

	void activateVoiceAssistance(String serial, String text);

	void setImageRate(String serial, int rate);

	void clickVolume(String serial, boolean up);

	void clickPower(String serial);

	Dimension getScreenSize(String serial);

	/**
	 * The client's own timeout limits the wait for every reply, so a launch that takes longer than
	 * that limit fails with a timeout IOException even when timeoutSeconds is larger, and the
	 * client's connection is closed.
	 */
	void launch(String serial, String bundleId, long timeoutSeconds, Map<String, Object> options, boolean relaunch,
			boolean firstAttempt);

	String getFrontMostAppDisplayName(String serial);

	void setImageScaleFactor(String serial, int factor);

	void performGesture(String serial, String gesture, int duration);

	void home(String serial);

	void doubleHome(String serial);

	String getLocalWiFiAddress(String serial);

	String getDeviceLockStatus(String serial);
}
