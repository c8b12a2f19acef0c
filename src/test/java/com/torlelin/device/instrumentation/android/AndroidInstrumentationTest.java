package com.torlelin.device.instrumentation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AndroidInstrumentationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void appDir() {
		TinyApk.appDir();
	}

	private static KeystoreSettings defaultKeystore() {
		return new KeystoreSettings(KeystoreManager.DEFAULT_KEYSTORE_PATH, "android", "androiddebugkey", "android");
	}

	@Test
	public void instrumentsWithFlagsSmartFingerprintWinsAndCameraNeedsPermission() throws Exception {
		File apk = TinyApk.build(tmp.newFolder("app"), "INTERNET,USE_FINGERPRINT",
				"invoke-static {}, Landroid/hardware/Camera;->open()Landroid/hardware/Camera;\n"
						+ "check-cast v0, Landroid/hardware/fingerprint/FingerprintManager;\n"
						+ "check-cast v0, Landroid/hardware/biometrics/BiometricPrompt;");

		InstrumentationResult result = AndroidInstrumentation.instrumentApkWithFlags(null, apk.getPath(), false, null, 7, defaultKeystore());

		assertEquals("com.example.tiny", result.getPackageName());
		assertEquals("com.example.Main", result.getMainActivity());
		assertTrue(result.getSecureApkFile().isFile());
		String dex = TinyApk.dex(result.getApkFile());
		assertTrue(dex.contains("Lcom/mock/FingerprintManager;") && dex.contains("Lcom/mock/BiometricPrompt;"));
		assertFalse(dex.contains("Landroid/hardware/biometrics/BiometricPrompt;"));
		assertTrue(dex.contains("Landroid/hardware/Camera;"));
		assertFalse(dex.contains("Lcom/mock/Camera;"));
	}

	@Test
	public void failureGivesNull() {
		assertNull(AndroidInstrumentation.instrumentApkWithId(null, "missing.apk", false, "3", 0, defaultKeystore(), 5L));
	}

	@Test
	public void resignDropsTheNamedSignatureEntries() throws Exception {
		File in = tmp.newFile("in.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(in))) {
			for (String name : new String[] { "META-INF/MANIFEST.MF", "META-INF/OLD.SF", "META-INF/OLD.RSA", "META-INF/OLD.DSA", "classes.dex" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write("Manifest-Version: 1.0\r\n\r\n".getBytes());
			}
		}
		assertEquals("[META-INF/OLD.RSA, classes.dex]", resign(in, "sf,dsa,unknown"));
		assertEquals("[META-INF/OLD.DSA, classes.dex]", resign(in, null));
		assertEquals("[META-INF/OLD.DSA, META-INF/OLD.SF, classes.dex]", resign(in, "rsa,false,sf"));
		assertEquals("[classes.dex]", resign(in, "basic"));
	}

	private String resign(File in, String toDelete) throws Exception {
		File out = tmp.newFile();
		assertTrue(AndroidInstrumentation.resignApk(in, new File(KeystoreManager.DEFAULT_KEYSTORE_PATH), "android", "android",
				"androiddebugkey", out, toDelete, null));
		try (ZipFile zip = new ZipFile(out)) {
			return Collections.list(zip.entries()).stream().map(ZipEntry::getName)
					.filter(n -> !n.matches("META-INF/(MANIFEST.MF|CERT.SF|CERT.RSA)")).sorted().toList().toString();
		}
	}

	@Test
	public void parsesTheCommandOptions() {
		InstrumentationOptions options = new InstrumentationOptions();
		options.parseArgs(new String[] { "-keystore", "k.jks", "-storepass", "sp", "-keypass", "kp", "-alias", "al", "-appApk", "a.apk",
				"-outApk", "o.apk", "-bundleFile", "b", "-camera", "-disableSecurityMode", "-debug" });
		assertEquals("k.jks sp kp al a.apk o.apk b", String.join(" ", options.getKeystoreFile(), options.getKeystorePassword(),
				options.getKeyPassword(), options.getAlias(), options.getAppApk(), options.getOutApk(), options.getBundleFile()));
		assertTrue(options.isCamera() && options.isDisableSecurityMode() && options.isDebug() && !options.isDefaultKeystore());
		try {
			new InstrumentationOptions().parseArgs(new String[] { "-bogus" });
			throw new AssertionError();
		} catch (IllegalArgumentException expected) {
		}
	}
}
