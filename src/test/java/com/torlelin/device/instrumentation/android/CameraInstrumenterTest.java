package com.torlelin.device.instrumentation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CameraInstrumenterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File dir, String path) throws Exception {
		return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8);
	}

	@Test
	public void cameraPatchesManifestReferencesAndAddsTheMock() throws Exception {
		File dir = TinyApk.decoded(tmp.newFolder(), "INTERNET", "invoke-static {}, Landroid/hardware/Camera;->open()Landroid/hardware/Camera;");

		new CameraInstrumenter(dir, false).invoke();

		String manifest = read(dir, "AndroidManifest.xml");
		assertTrue(manifest.contains("android.permission.WRITE_EXTERNAL_STORAGE"));
		assertTrue(manifest.contains("<receiver android:exported=\"true\" android:name=\"com.mock.ImR\">"));
		assertTrue(manifest.contains("<action android:name=\"com.example.tiny.mcip.ir\"/>"));
		assertTrue(read(dir, "smali/com/example/Main.smali").contains("Lcom/mock/Camera;->open()Lcom/mock/Camera;"));
		assertEquals("[Camera.smali, ImR.smali]", new TreeSet<>(Arrays.asList(new File(dir, "smali/com/mock").list())).toString());

		File other = TinyApk.decoded(tmp.newFolder(), "INTERNET", "");
		new CameraInstrumenter(other, true).invoke();
		assertFalse(read(other, "AndroidManifest.xml").contains("WRITE_EXTERNAL_STORAGE"));
	}

	@Test
	public void plainFingerprintPatchesOnlyFingerprintManager() throws Exception {
		File dir = TinyApk.decoded(tmp.newFolder(), "INTERNET", "check-cast v0, Landroid/hardware/fingerprint/FingerprintManager;\n"
				+ "check-cast v0, Landroid/hardware/biometrics/BiometricPrompt;");

		new FingerprintInstrumenter(dir, false).invoke();

		String smali = read(dir, "smali/com/example/Main.smali");
		assertTrue(smali.contains("Lcom/mock/FingerprintManager;") && smali.contains("Landroid/hardware/biometrics/BiometricPrompt;"));
		assertTrue(read(dir, "AndroidManifest.xml").contains("com.example.tiny.mfp.ir"));
		assertEquals(3, new File(dir, "smali/com/mock").list().length);
	}
}
