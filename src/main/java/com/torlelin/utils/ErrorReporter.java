package com.torlelin.utils;

import org.apache.log4j.Logger;

/**
 * Reports errors meant for the user; this library logs them.
 */
public class ErrorReporter {
	private static Logger log = Logger.getLogger(ErrorReporter.class);
	private static final ErrorReporter instance = new ErrorReporter();

	public static ErrorReporter getInstance() {
		return instance;
	}

	public void reportError(String message, String title) {
		log.error(title + " " + message);
	}
}
