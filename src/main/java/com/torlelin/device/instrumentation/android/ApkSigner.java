package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.apache.log4j.Logger;

/**
 * Signs APKs (JAR signature) with a key of a keystore.
 */
public class ApkSigner {
	private static Logger log = Logger.getLogger(ApkSigner.class);

	/**
	 * Opens the keystore and its key; a wrong file, password or alias is a USER_INPUT_ERROR.
	 */
	public static void verifyKeystore(String keystore, String storepass, String alias, String keypass) {
		try {
			loadKey(new File(keystore), storepass, alias, keypass);
		} catch (Exception e) {
			log.error("Keystore verification failed", e);
			throw new InternalException(e, "Failed to open key '" + alias + "' of keystore " + keystore + ": " + e.getMessage(),
					InternalException.USER_INPUT_ERROR);
		}
	}

	/** Signs the APK in place. */
	public static void signApk(File apk, File keystore, String storepass, String keypass, String alias)
			throws IOException, GeneralSecurityException {
		KeyStore.PrivateKeyEntry key = loadKey(keystore, storepass, alias, keypass);
		JarSigner signer = new JarSigner.Builder(key.getPrivateKey(),
				CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(key.getCertificateChain())))
				.signerName("CERT").build();
		File signed = new File(apk.getPath() + ".signed");
		try (ZipFile in = new ZipFile(apk); OutputStream out = new FileOutputStream(signed)) {
			signer.sign(in, out);
		}
		Files.move(signed.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static KeyStore.PrivateKeyEntry loadKey(File keystore, String storepass, String alias, String keypass)
			throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(keystore, storepass.toCharArray());
		PrivateKey key = (PrivateKey) store.getKey(alias, keypass.toCharArray());
		if (key == null) {
			throw new GeneralSecurityException("No key '" + alias + "'");
		}
		return new KeyStore.PrivateKeyEntry(key, store.getCertificateChain(alias));
	}
}
