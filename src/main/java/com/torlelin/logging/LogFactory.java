package com.torlelin.logging;

import org.apache.log4j.Logger;

public class LogFactory {

	public static Logger getLogger(Class<?> type) {
		return Logger.getLogger(type);
	}
}
