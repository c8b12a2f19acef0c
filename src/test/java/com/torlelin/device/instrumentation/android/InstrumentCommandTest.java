package com.torlelin.device.instrumentation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The instrument command, run as its own process the way the README runs it. */
public class InstrumentCommandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String output;

	private int instrument(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), AndroidInstrumentation.class.getName()));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		output = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	private String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void instrumentsWithCameraAndSecureApk() throws Exception {
		File apk = TinyApk.build(tmp.newFolder("app"), "INTERNET,CAMERA",
				"invoke-static {}, Landroid/hardware/Camera;->open()Landroid/hardware/Camera;");
		File out = new File(tmp.getRoot(), "out/tiny-instrumented.apk");

		assertEquals(output, 0, instrument("-defaultKeystore", "-appApk", apk.getPath(), "-outApk", out.getPath(), "-camera"));

		assertTrue(output, output.contains("Success!"));
		File secure = new File(out.getParentFile(), "a.com.example.tinycom.example.Main.2.apk");
		for (File f : new File[] { out, secure }) {
			assertTrue(run("jarsigner", "-verify", f.getPath()).contains("jar verified."));
			run("zipalign", "-c", "4", f.getPath());
		}
		String dex = TinyApk.dex(out);
		assertTrue(dex.contains("Lcom/mock/Camera;") && dex.contains("Lcom/mock/ImR;"));
		assertFalse(dex.contains("Landroid/hardware/Camera;"));
		assertFalse(dex.contains("Lcom/mock/SecureFlags;"));
		assertTrue(TinyApk.dex(secure).contains("Lcom/mock/SecureFlags;"));
		assertTrue(new File(out.getParentFile(), "com.example.tinycom.example.Main.2.properties").isFile());
	}

	@Test
	public void disableSecurityModeMakesTheOutputFolder() throws Exception {
		File apk = TinyApk.build(tmp.newFolder("app"), "INTERNET", "");
		File out = new File(tmp.getRoot(), "newdir/app.apk");

		assertEquals(output, 0, instrument("-defaultKeystore", "-appApk", apk.getPath(), "-outApk", out.getPath(), "-disableSecurityMode"));

		assertFalse(output, output.contains("log4j:WARN"));
		run("zipalign", "-c", "4", out.getPath());
	}

	@Test
	public void bareOutApkNameWritesWatchSupportBesideIt() throws Exception {
		File apk = TinyApk.build(tmp.newFolder("app"), "INTERNET,android.hardware.type.watch", "");

		assertEquals(output, 0, instrument("-defaultKeystore", "-appApk", apk.getPath(), "-outApk", "app.apk"));

		String properties = FileUtils.readFileToString(new File(tmp.getRoot(), "com.example.tinycom.example.Main.2.properties"), StandardCharsets.UTF_8);
		assertTrue(properties, properties.contains("isWatchSupport=true"));
	}

	@Test
	public void bundleKeepsTheOutApkFolderAndTakesTheSuffixedName() throws Exception {
		File apk = TinyApk.build(tmp.newFolder("app"), "INTERNET", "");
		File out = new File(tmp.newFolder("user"), "app.apk");

		assertEquals(output, 0, instrument("-defaultKeystore", "-appApk", apk.getPath(), "-outApk", out.getPath(), "-bundleFile", "b.bundle.zip"));

		run("zipalign", "-c", "4", out.getPath());
		try (ZipFile bundle = new ZipFile(new File(tmp.getRoot(), "b.bundle.zip"))) {
			assertTrue(bundle.getEntry("a.com.example.tinycom.example.Main.2.apk") != null);
		}
	}

	@Test
	public void errorExits() throws Exception {
		assertEquals(1, instrument());
		assertTrue(output, output.contains("Error in processing input."));

		assertEquals(1, instrument("-defaultKeystore", "-appApk", "missing.apk"));
		assertTrue(output, output.contains("File not found: missing.apk"));

		File apk = tmp.newFile("some.apk");
		String keystore = new File(tmp.getRoot(), "instrumentation/local.keystore").getPath();
		assertEquals(1, instrument("-keystore", keystore, "-storepass", "wrong", "-keypass",
				"android", "-alias", "androiddebugkey", "-appApk", apk.getPath()));
		assertTrue(output, output.contains("Failed to open key 'androiddebugkey'"));
	}
}
