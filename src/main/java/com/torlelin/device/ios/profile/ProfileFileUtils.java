package com.torlelin.device.ios.profile;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import lombok.SneakyThrows;

public class ProfileFileUtils {

	/**
	 * Sets a file's POSIX permissions, e.g. "rw-r-----"; null gives "rw-rw-rw-", so every session's user
	 * can read and replace a file built for the profile.
	 */
	@SneakyThrows
	public static void setPermissions(String path, String permissions) {
		Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(permissions == null ? "rw-rw-rw-" : permissions));
	}
}
