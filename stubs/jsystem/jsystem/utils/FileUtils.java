package jsystem.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/**
 * Stand-in for jsystem.utils.FileUtils of the JSystem framework (no registry serves it): the file
 * helpers this project calls.
 */
public class FileUtils {

	/**
	 * The file's MD5 as a hex number, so without leading zeros.
	 */
	public static String getMD5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		}
		return new BigInteger(1, digest.digest()).toString(16);
	}

	/**
	 * Copies the file, replacing the destination; its folder is made when missing.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		File parent = destination.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static void deltree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deltree(child);
			}
		}
		file.delete();
	}
}
