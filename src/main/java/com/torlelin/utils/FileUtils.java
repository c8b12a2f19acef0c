package com.torlelin.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

/**
 * File and zip helpers.
 */
public class FileUtils {

	@SneakyThrows
	public static void copyFile(File from, File to) {
		to.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Zips the folder's content, paths relative to the folder. */
	public static void zip(File folder, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : org.apache.commons.io.FileUtils.listFiles(folder, null, true)) {
				out.putNextEntry(new ZipEntry(folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
	}

	public static void copyArchive(File from, File to) throws IOException {
		copyArchiveExcluding(from, to, new String[0]);
	}

	/**
	 * Copies a zip entry by entry (stored entries stay stored), leaving out the entries named by the
	 * patterns: "reg:" and a regular expression the whole name matches, else the exact name.
	 */
	public static void copyArchiveExcluding(File from, File to, String[] patterns) throws IOException {
		try (ZipFile in = new ZipFile(from); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (isExcluded(entry.getName(), patterns)) {
					continue;
				}
				ZipEntry copy = new ZipEntry(entry);
				copy.setCompressedSize(-1);
				out.putNextEntry(copy);
				try (InputStream data = in.getInputStream(entry)) {
					data.transferTo(out);
				}
				out.closeEntry();
			}
		}
	}

	private static boolean isExcluded(String name, String[] patterns) {
		for (String pattern : patterns) {
			if (pattern.startsWith("reg:") ? name.matches(pattern.substring(4)) : name.equals(pattern)) {
				return true;
			}
		}
		return false;
	}
}
