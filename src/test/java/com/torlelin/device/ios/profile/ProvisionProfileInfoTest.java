/*
 * Makes real PKCS12 keys with the JDK's keytool and provisioning profiles that embed their
 * certificate. Checks how ProvisionProfileInfo reads a profile, saves it with key and password in
 * Settings under a numeric id, and judges wildcard, development and expiry. Also checks that it
 * refuses a wrong password or a foreign key and signs the agent IPA. Each test has its own
 * app.dir, so all files land in a temporary folder.
 */
package com.torlelin.device.ios.profile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.google.common.collect.Lists;
import com.torlelin.config.Settings;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;

public class ProvisionProfileInfoTest {

	/**
	 * One day in milliseconds is 86,400,000; the L makes it a long, so 100 * DAY, which is
	 * 8,640,000,000, does not overflow int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private static final File AGENT_APP = new File("bin/native/Paltiel.ipa");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void appDir() {
		System.setProperty("app.dir", tmp.getRoot().getPath());
	}

	@After
	public void clearAppDir() {
		System.clearProperty("app.dir");
	}

	/** A p12 made with keytool in the given folder, its certificate valid for the given days. */
	private File p12(String folder, int days) throws Exception {
		// The folder name decides the profile id: prof7 gives id 7, while keys gives 0. Each name
		// can be used only once per test, because newFolder refuses a folder that already exists.
		File file = new File(tmp.newFolder(folder), "key.p12");
		// Uses the running JDK's keytool to make an EC key pair with alias dev and password secret
		// for both store and key, valid for the given days; only the exit code is checked.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
				"-alias", "dev", "-dname", "CN=iPhone Developer", "-validity", "" + days, "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		return file;
	}

	private static X509Certificate cert(File p12) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			keyStore.load(in, "secret".toCharArray());
		}
		return (X509Certificate) keyStore.getCertificate("dev");
	}

	private static String sha1(File p12) throws Exception {
		// Gives the upper-case hex of the SHA-1 of the encoded certificate, with no separators,
		// which is the form compared with the profile's fingerprints and with the signature's
		// Identity line.
		return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert(p12).getEncoded()));
	}

	/** A .mobileprovision for the p12's certificate: the plist wrapped in bytes as a signed profile is. */
	private static File profile(File p12, String name, String appId, boolean development, long expiresIn) throws Exception {
		NSDictionary entitlements = new NSDictionary();
		entitlements.put("application-identifier", appId);
		// get-task-allow follows development; a profile with it set to false is later refused as
		// not a developer profile.
		entitlements.put("get-task-allow", development);
		NSDictionary root = new NSDictionary();
		root.put("Name", "Team Dev");
		root.put("AppIDName", "Wildcard");
		root.put("UUID", "1111-AAAA");
		root.put("ApplicationIdentifierPrefix", new NSArray(new NSString("ABCDE12345")));
		root.put("DeveloperCertificates", new NSArray(new NSData(cert(p12).getEncoded())));
		root.put("Entitlements", entitlements);
		root.put("ExpirationDate", new Date(System.currentTimeMillis() + expiresIn));
		root.put("ProvisionedDevices", new NSArray(new NSString("00008030-ABCDEF")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The XML plist sits between fixed leading and trailing bytes, so the reader has to find
		// it inside the file.
		out.write(new byte[] { 0x30, (byte) 0x80, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48 });
		out.write(root.toXMLPropertyList().getBytes(UTF_8));
		out.write(new byte[] { (byte) 0xa0, (byte) 0x82, 0x0d, 0x00, 0x00 });
		File file = new File(p12.getParentFile(), name + ".mobileprovision");
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	private static ProvisionProfileInfo saved(File p12, File profile, String password) {
		ProvisionProfileInfo info = new ProvisionProfileInfo(profile);
		info.setSigningKeyFile(p12);
		info.setPassword(password);
		info.save();
		return info;
	}

	@Test
	public void readsProfileFile() throws Exception {
		File p12 = p12("keys", 30);
		// Ten days plus an hour, so the days column still shows 10 after the time the test itself
		// takes.
		File file = profile(p12, "dev", "ABCDE12345.*", true, 10 * DAY + 3600000);
		ProvisionProfileInfo info = new ProvisionProfileInfo(file);

		assertEquals("Team Dev", info.getName());
		assertEquals("Wildcard", info.getAppId());
		assertEquals("ABCDE12345", info.getTeamId());
		assertEquals(Collections.singletonList("ABCDE12345"), info.getIdPrefixes());
		// The profile lists 00008030-ABCDEF, so matching the lower-case form shows that the device
		// check ignores case.
		assertTrue(info.containsDevice("00008030-abcdef"));
		assertTrue(info.getEntitlements().contains("<key>get-task-allow</key>"));
		assertTrue(info.isUsableForDevelopment());
		assertEquals(ExpirationType.PROVISION, info.getType());
		assertEquals(Collections.singletonList(sha1(p12)), Lists.newArrayList(info.certificateFingerprints()));
		// The arguments are column widths: "Team Dev" is padded to 10 characters and
		// "ABCDE12345.*" to 14.
		assertEquals("1111-AAAA\tTeam Dev  \tABCDE12345.*  \tDevelopment \t10   days", info.toTableRow(10, 14));
		try (InputStream in = new FileInputStream(file)) {
			// A profile read from a stream under the name dev equals the one read from the file;
			// one with another app ID does not.
			assertEquals(info, new ProvisionProfileInfo("dev", in));
		}
		assertNotEquals(info, new ProvisionProfileInfo(profile(p12, "other", "ABCDE12345.com.foo.*", true, 10 * DAY)));
	}

	@Test
	public void savesProfileToSettingsAndReadsItBackById() throws Exception {
		File p12 = p12("prof7", 5);
		File file = profile(p12, "dev", "ABCDE12345.*", true, 100 * DAY);
		saved(p12, file, "secret").validate();

		String stored = Settings.getInstance().get("ios.debug.instrumentation.prop.7");
		// The entry is the key path, the password marked ENCRYPT: and the profile path, joined by
		// semicolons; the plain password must not be stored.
		assertTrue(stored, stored.startsWith(p12.getAbsolutePath() + ";ENCRYPT:") && stored.endsWith(";" + file.getAbsolutePath()));
		assertFalse(stored.contains("secret"));
		ProvisionProfileInfo read = new ProvisionProfileInfo(7);
		assertEquals("secret", read.getPassword());
		// With a key saved, expiry is the certificate's, valid for 5 days, rather than the
		// profile's 100 days, and the type reports CERTIFICATE.
		assertEquals(cert(p12).getNotAfter(), read.getExpirationDate());
		assertEquals(ExpirationType.CERTIFICATE, read.getType());
		assertEquals(7, read.getProfileId());

		// In cloud mode the profile file is the folder holding the key, and remove deletes both
		// the settings entry and that folder.
		Settings.getInstance().set("deployment.mode", "cloud");
		assertEquals(p12.getParentFile(), read.getProfileFile());
		read.remove();
		assertNull(Settings.getInstance().get("ios.debug.instrumentation.prop.7"));
		assertFalse(p12.getParentFile().exists());
	}

	@Test
	public void profileOutsideProfFolderIsIdZeroAndLivesUnderItsUuid() throws Exception {
		File p12 = p12("keys", 30);
		saved(p12, profile(p12, "dev", "ABCDE12345.*", true, 10 * DAY), "secret");

		// The key sits in keys rather than a prof folder, so the profile is saved as id 0 and its
		// directory is profiles/ plus its UUID under app.dir.
		ProvisionProfileInfo read = new ProvisionProfileInfo(0);
		assertEquals(0, read.getProfileId());
		assertEquals(ExpirationType.PROVISION, read.getType());
		assertEquals(new File(tmp.getRoot(), "profiles/1111-AAAA"), read.getProfileDirectory());
	}

	@Test
	public void refusesWrongPasswordAndKeyOutsideProfile() throws Exception {
		File p12 = p12("keys", 30);
		ProvisionProfileInfo info = new ProvisionProfileInfo(profile(p12, "dev", "ABCDE12345.*", true, 10 * DAY));
		info.setSigningKeyFile(p12);
		info.setPassword("wrong");
		try {
			info.validate();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Password is incorrect.", e.getMessage());
		}
		// A key whose certificate is not in the profile is refused even with the right password.
		info.setSigningKeyFile(p12("other", 30));
		info.setPassword("secret");
		try {
			info.validate();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not one of the provisioning profile's certificates"));
		}
	}

	@Test
	public void wildcardRules() throws Exception {
		File p12 = p12("keys", 30);
		ProvisionProfileInfo team = new ProvisionProfileInfo(profile(p12, "team", "ABCDE12345.*", true, DAY));
		ProvisionProfileInfo prefix = new ProvisionProfileInfo(profile(p12, "prefix", "ABCDE12345.com.foo.*", true, DAY));
		ProvisionProfileInfo explicit = new ProvisionProfileInfo(profile(p12, "app", "ABCDE12345.com.foo.app", true, DAY));

		// ABCDE12345.* matches any bundle, and ABCDE12345.com.foo.* is a wildcard only for com.foo
		// names. An explicit ID is no wildcard and cannot be used for development.
		assertTrue(team.matchesAnyWildcard());
		assertTrue(prefix.isWildcard());
		assertFalse(prefix.matchesAnyWildcard());
		assertFalse(explicit.isWildcard());
		assertFalse(explicit.isUsableForDevelopment());
		try {
			explicit.assertDevelopmentProfile();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("The selected provisioning profile is not a wild card."));
		}
	}

	@Test
	public void signsAgentAppWithProfileAndReusesIt() throws Exception {
		// The codesign setting points at the project's codesign script; the test reads the
		// CodeResources it writes to check identity, entitlements and the embedded profile.
		Settings.getInstance().set("ios.codesign", new File("stubs/bin/codesign").getAbsolutePath());
		File p12 = p12("prof3", 30);
		File file = profile(p12, "dev", "ABCDE12345.*", true, 10 * DAY);
		saved(p12, file, "secret");
		ProvisionProfileInfo info = new ProvisionProfileInfo(3);

		File ipa = info.getInstrumentedApp();
		// Id 3 comes from the prof3 folder, and the signed IPA is written beside the key.
		assertEquals(new File(p12.getParentFile(), "Paltiel.1.ipa"), ipa);
		try (ZipFile zip = new ZipFile(ipa)) {
			assertArrayEquals(Files.readAllBytes(file.toPath()),
					IOUtils.toByteArray(zip.getInputStream(zip.getEntry("Payload/Paltiel.app/embedded.mobileprovision"))));
			String signature = IOUtils.toString(zip.getInputStream(zip.getEntry("Payload/Paltiel.app/_CodeSignature/CodeResources")), UTF_8);
			assertTrue(signature, signature.contains("Identity: " + sha1(p12)) && signature.contains("<key>get-task-allow</key>")
					&& signature.contains("./embedded.mobileprovision"));
		}
		assertEquals("com.torlelin.paltiel", IosInstrumentation.getBundleId(ipa));
		// The key folder then holds three files: the key, the profile and the signed IPA.
		assertEquals(3, p12.getParentFile().list().length);

		// The stamp is in whole seconds, a minute ahead. getBundledApp must hand back the existing
		// IPA untouched, while buildSignedApp with true rebuilds it and changes the time.
		long stamp = (System.currentTimeMillis() / 1000 + 60) * 1000;
		ipa.setLastModified(stamp);
		assertEquals(stamp, info.getBundledApp(AGENT_APP, "Paltiel").lastModified());
		assertNotEquals(stamp, info.buildSignedApp(AGENT_APP, "Paltiel", true).lastModified());
	}

	@Test
	public void refusesDistributionAndExpiredProfiles() throws Exception {
		File p12 = p12("keys", 30);
		ProvisionProfileInfo distribution = new ProvisionProfileInfo(profile(p12, "dist", "ABCDE12345.*", false, 10 * DAY));
		try {
			distribution.buildSignedApp(AGENT_APP, "Paltiel", false);
			fail();
		} catch (RuntimeException e) {
			assertEquals("iOS code signing is not configured with developer provisioning profile.", e.getMessage());
		}

		// Two days and an hour past expiry is reported as -2, so days are counted toward zero
		// rather than down.
		ProvisionProfileInfo expired = new ProvisionProfileInfo(profile(p12, "old", "ABCDE12345.*", true, -2 * DAY - 3600000));
		assertTrue(expired.isExpired());
		assertEquals(-2, expired.getDaysUntilExpiration());
		assertFalse(expired.isUsableForDevelopment());
		try {
			expired.assertDevelopmentProfile();
			fail();
		} catch (RuntimeException e) {
			assertEquals("The selected provisioning profile has expired.", e.getMessage());
		}
	}
}
