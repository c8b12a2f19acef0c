package com.torlelin.utils;

/**
 * Which output of a process is read: standard output alone, or standard output and error merged.
 */
public enum OutputChannel {
	STDOUT, BOTH
}
