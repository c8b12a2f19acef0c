package com.torlelin.utils;

/**
 * Receives the progress of a long operation.
 */
public interface ProgressMonitor {

	void setMinMaxBounds(int min, int max);

	/**
	 * Reports a step; true asks the operation to stop.
	 */
	boolean setProgressStat(int value, String message);
}
