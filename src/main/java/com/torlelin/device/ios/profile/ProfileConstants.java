package com.torlelin.device.ios.profile;

public class ProfileConstants {

	/**
	 * Base name of the agent's own app signed with a profile: {@code <profile dir>/Paltiel.1.ipa}.
	 */
	public static final String INSTRUMENTED_APP_NAME = "Paltiel";
}
