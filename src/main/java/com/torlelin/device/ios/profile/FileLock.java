package com.torlelin.device.ios.profile;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock that lets one build at a time write an output file, with the time it was made and who made it.
 */
public class FileLock {

	private final ReentrantLock lock = new ReentrantLock();
	private final long timestamp = System.currentTimeMillis();
	private final Object owner;

	public FileLock(Object owner) {
		this.owner = owner;
	}

	public ReentrantLock getLock() {
		return lock;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "FileLock{" + lock + ", timestamp=" + timestamp + ", owner=" + owner + '}';
	}
}
