/*
 * Makes a minimal Android app for tests: decoded writes the manifest, apktool.yml and a smali
 * class whose onResume runs the given code, build runs apktool b on that folder, and dex returns
 * the built classes.dex as text to search.
 */
package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/** Makes the decoded folder of a one-activity app, and its APK with apktool b. */
class TinyApk {

	static void appDir() {
		System.setProperty("app.dir", new File("target/instrumentation-app").getAbsolutePath());
	}

	static File decoded(File dir, String permissions, String code) throws IOException {
		StringBuilder uses = new StringBuilder();
		// Each comma-separated name becomes one tag: names starting with android.hardware. become
		// uses-feature, and the others become uses-permission with android.permission. prepended.
		// An empty string still gives one uses-permission that holds just the prefix.
		for (String p : permissions.split(",")) {
			uses.append(p.startsWith("android.hardware.") ? "<uses-feature android:name=\"" : "<uses-permission android:name=\"android.permission.")
					.append(p).append("\"/>");
		}
		FileUtils.writeStringToFile(new File(dir, "AndroidManifest.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.tiny\">" + uses
				+ "<application android:label=\"Tiny\"><activity android:name=\"com.example.Main\" android:exported=\"true\">"
				+ "<intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
				+ "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application></manifest>",
				StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "apktool.yml"), "usesFramework:\n  ids:\n  - 1\n"
				+ "versionInfo:\n  versionCode: '1'\n  versionName: '1.0'\n",
				StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "smali/com/example/Main.smali"), ".class public Lcom/example/Main;\n"
				+ ".super Landroid/app/Activity;\n.method public onResume()V\n.registers 4\n" + code + "\nreturn-void\n.end method\n",
				StandardCharsets.UTF_8);
		return dir;
	}

	static File build(File dir, String permissions, String code) throws Exception {
		File apk = new File(dir, "tiny.apk");
		// The sources go to src under dir and the APK goes beside them; inheritIO sends apktool's
		// output to the test log.
		Process p = new ProcessBuilder("apktool", "b", "-o", apk.getPath(), decoded(new File(dir, "src"), permissions, code).getPath())
				.inheritIO().start();
		// A failed build throws instead of returning a path to an APK that was never written.
		if (p.waitFor() != 0) {
			throw new IOException("apktool b failed");
		}
		return apk;
	}

	static String dex(File apk) throws IOException {
		try (ZipFile zip = new ZipFile(apk)) {
			// ISO-8859-1 maps every byte to one char, so the text keeps the dex bytes one for one
			// and tests can search it with contains.
			return new String(IOUtils.toByteArray(zip.getInputStream(zip.getEntry("classes.dex"))), StandardCharsets.ISO_8859_1);
		}
	}
}
