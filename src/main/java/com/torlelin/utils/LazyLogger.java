/*
 * Wraps a log4j logger. Each public method forwards to the private log method with a level, a
 * message supplier and an optional throwable.
 */
package com.torlelin.utils;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A log4j logger whose messages are built only when their level is on: from a supplier, or by
 * joining the given parts.
 */
public class LazyLogger {
	private final Logger log;

	public LazyLogger(Logger log) {
		this.log = log;
	}

	public void traceLazy(Supplier<String> message) {
		log(Level.TRACE, message, null);
	}

	public void debugLazy(Supplier<String> message) {
		log(Level.DEBUG, message, null);
	}

	public void info(Supplier<String> message) {
		log(Level.INFO, message, null);
	}

	public void info(Object... parts) {
		// Joins the parts with no separator, so info("took ", 5, " ms") logs "took 5 ms", and the
		// join happens only if INFO is enabled.
		log(Level.INFO, () -> StringUtils.join(parts), null);
	}

	public void warn(Object... parts) {
		log(Level.WARN, () -> StringUtils.join(parts), null);
	}

	public void warnLazy(Supplier<String> message) {
		log(Level.WARN, message, null);
	}

	public void error(Object... parts) {
		log(Level.ERROR, () -> StringUtils.join(parts), null);
	}

	public void error(Throwable e, Object... parts) {
		log(Level.ERROR, () -> StringUtils.join(parts), e);
	}

	public void errorLazy(Supplier<String> message, Throwable e) {
		log(Level.ERROR, message, e);
	}

	private void log(Level level, Supplier<String> message, Throwable e) {
		// The supplier is called only after the level check, so a disabled level costs no message
		// building.
		if (log.isEnabledFor(level)) {
			log.log(level, message.get(), e);
		}
	}
}
