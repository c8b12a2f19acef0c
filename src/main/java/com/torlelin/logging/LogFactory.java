package com.torlelin.logging;

import org.apache.log4j.Logger;

/**
 * Hands out the log4j loggers of the classes.
 */
public class LogFactory {

	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz);
	}
}
