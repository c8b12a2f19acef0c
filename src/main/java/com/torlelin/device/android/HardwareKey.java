package com.torlelin.device.android;

/**
 * The device buttons and system panels an automator presses by name.
 */
public enum HardwareKey {
	BACK, WAKE, ENTER, MENU, HOME, DEL, DOWN, LEFT, UP, RIGHT, RECENT_APPS, NOTIFICATION, SETTINGS, SEARCH
}
