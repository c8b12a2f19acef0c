package com.torlelin.utils;

import java.io.File;

/**
 * Files of one session when the agent serves several sessions at once.
 */
public class SessionFiles {

	/**
	 * The session's own folder under the base path: {@code <base>/session<N>}; no session gives the base path.
	 */
	public static File resolve(File basePath, Long sessionNumber) {
		return sessionNumber == null ? basePath : new File(basePath, "session" + sessionNumber);
	}
}
