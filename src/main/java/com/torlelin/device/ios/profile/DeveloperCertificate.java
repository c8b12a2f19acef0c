package com.torlelin.device.ios.profile;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import lombok.SneakyThrows;

/**
 * A certificate a provisioning profile lets sign apps, known by the SHA-1 fingerprint of its DER data
 * (what codesign takes as the signing identity).
 */
public class DeveloperCertificate {

	private final String fingerprint;

	/**
	 * @param encodedData the certificate's DER data in base64
	 */
	@SneakyThrows
	public DeveloperCertificate(String encodedData) {
		byte[] der = Base64.getMimeDecoder().decode(encodedData);
		this.fingerprint = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(der));
	}

	@Override
	public String toString() {
		return fingerprint;
	}
}
