package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Lets screens of a decoded APK be captured: every Window.addFlags/setFlags call goes through
 * com.mock.SecureFlags (from secure_flags.zip), which clears FLAG_SECURE from the flags.
 */
public class SecureFlagSmaliPatcher {
	private static Logger log = Logger.getLogger(SecureFlagSmaliPatcher.class);
	private static final Pattern CALL = Pattern
			.compile("invoke-virtual(/range)? \\{([^}]*)\\}, Landroid/view/Window;->(addFlags|setFlags)\\((I|II)\\)V");

	public static void instrumentDirectory(File folder) throws IOException {
		for (File smali : FileUtils.listFiles(folder, new String[] { "smali" }, true)) {
			String text = FileUtils.readFileToString(smali, StandardCharsets.UTF_8);
			Matcher matcher = CALL.matcher(text);
			if (matcher.find()) {
				log.debug("FLAG_SECURE patched in " + smali.getName());
				FileUtils.writeStringToFile(smali, matcher.replaceAll(
						"invoke-static$1 {$2}, Lcom/mock/SecureFlags;->$3(Landroid/view/Window;$4)V"), StandardCharsets.UTF_8);
			}
		}
		ApkInstrumenter.copyMockArchive(folder, "secure_flags.zip");
	}
}
