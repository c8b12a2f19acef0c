/*
 * Checks that KeystoreManager writes the chosen keystore to the shared Settings and that a fresh
 * manager reads both passwords back. It also checks that switching to the default keystore clears
 * the stored password, and that a wrong store password is refused as a user input error.
 */
package com.torlelin.device.instrumentation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelin.config.Settings;
import com.torlelin.image.agent.InternalException;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeystoreManagerTest {

	@BeforeClass
	public static void appDir() {
		TinyApk.appDir();
	}

	@Test
	public void configuresSavesLoadsAndResetsTheKeystore() {
		String path = KeystoreManager.DEFAULT_KEYSTORE_PATH;
		assertTrue(new File(path).isFile());
		KeystoreManager manager = new KeystoreManager();

		manager.configureKeystore(path, "android", "androiddebugkey", "android");
		assertEquals("android android", manager.getKeystorePassword() + " " + manager.getKeyPassword());
		Settings settings = Settings.getInstance();
		assertEquals(path, settings.getProperty("keystore"));
		assertEquals("androiddebugkey", settings.getProperty("alias"));
		// The stored store password must differ from the plain text, yet the next manager still
		// gets "android" back from Settings.
		assertNotEquals("android", settings.getProperty("storepass"));

		KeystoreManager loaded = new KeystoreManager();
		assertEquals("android", loaded.getKeystorePassword());
		assertEquals("android", loaded.getKeyPassword());

		loaded.useDefaultKeystore();
		assertNull(settings.getProperty("storepass"));

		try {
			manager.configureKeystore(path, "wrong", "androiddebugkey", "android");
			// Reached only when no exception is thrown; an AssertionError is not an
			// InternalException, so it passes the catch and fails the test.
			throw new AssertionError();
		} catch (InternalException e) {
			assertEquals(InternalException.USER_INPUT_ERROR, e.getCauseId());
		}
	}
}
