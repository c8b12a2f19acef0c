package com.torlelin.utils;

import com.torlelin.config.Settings;

import java.io.File;

/**
 * Where an operation's results go: {@code <app dir>/results/<id>} ("default" without an id).
 */
public class ResultFolders {

	public static File getResultFolder(Long id) {
		File folder = new File(Settings.getApplicationBaseDir(), "results/" + (id == null ? "default" : id));
		folder.mkdirs();
		return folder;
	}
}
