package com.torlelin.device.android.monitor;

import java.util.regex.Pattern;

/**
 * What the parsers look for in the output of dumpsys, the device scripts and the rotation
 * command, each with the group that holds the value.
 */
enum DisplaySizePatterns {
	/** The display's current size, "cur=1080x1920". */
	CUR_DISPLAY_SIZE("\\bcur=(\\d+x\\d+)", 1),
	/** The display's initial (natural) size, "init=1080x1920". */
	INIT_DISPLAY_SIZE("\\binit=(\\d+x\\d+)", 1),
	/** Any size; all sizes agree only while the display shows its initial size. */
	DISPLAY_SIZE("\\b(\\d+x\\d+)\\b", 1),
	/** Older Android: "DisplayWidth=1080". */
	DISPLAY_WIDTH("\\bDisplayWidth=(\\d+)", 1),
	/** Older Android: "DisplayHeight=1920". */
	DISPLAY_HEIGHT("\\bDisplayHeight=(\\d+)", 1),
	/** The rotation in degrees, "mCurrentRotation=ROTATION_90". */
	GET_ROTATION("\\bROTATION_(\\d+)", 1),
	/** The monitor script's first line, "monitor_orientation id=1234". */
	MONITOR_ORIENTATION_BEGINNING("^monitor_orientation id=(\\d+)", 1);

	private final Pattern pattern;
	final int group;

	DisplaySizePatterns(String regex, int group) {
		this.pattern = Pattern.compile(regex);
		this.group = group;
	}

	Pattern getPattern() {
		return pattern;
	}
}
