package com.torlelin.device.instrumentation.ios;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.torlelin.device.ios.profile.DeveloperCertificate;
import com.torlelin.device.ios.profile.ProvisionProfileInfo;

import lombok.SneakyThrows;

public class DeveloperProfileLogic {

	/**
	 * Checks that a certificate of the signing key (p12) is one of the provisioning profile's developer
	 * certificates, so apps signed with the key install under the profile.
	 */
	@SneakyThrows
	public static void validate(File signingKeyFile, File provisionFile, String password) {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(signingKeyFile)) {
			keyStore.load(in, password.toCharArray());
		}
		List<String> profileCertificates = new ArrayList<>();
		new ProvisionProfileInfo(provisionFile).certificateFingerprints().forEach(profileCertificates::add);
		for (String alias : Collections.list(keyStore.aliases())) {
			Certificate certificate = keyStore.getCertificate(alias);
			if (certificate != null && profileCertificates.contains(
					new DeveloperCertificate(Base64.getEncoder().encodeToString(certificate.getEncoded())).toString())) {
				return;
			}
		}
		throw new RuntimeException("The signing key's certificate is not one of the provisioning profile's certificates.");
	}
}
