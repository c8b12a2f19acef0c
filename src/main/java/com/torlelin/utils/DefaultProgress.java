package com.torlelin.utils;

import org.apache.log4j.Logger;

/**
 * The progress monitor used when the caller gives none: logs each step, never stops.
 */
public class DefaultProgress implements ProgressMonitor {
	private static Logger log = Logger.getLogger(DefaultProgress.class);
	private static final DefaultProgress instance = new DefaultProgress();

	public static DefaultProgress getInstance() {
		return instance;
	}

	@Override
	public void setMinMaxBounds(int min, int max) {
	}

	@Override
	public boolean setProgressStat(int value, String message) {
		log.debug(message);
		return false;
	}
}
