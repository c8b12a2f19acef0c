package com.torlelin.device.ios.profile;

import java.util.Iterator;

/**
 * Goes over a profile's developer certificates, giving each one's SHA-1 fingerprint.
 */
public class ProvisionProfileIterator implements Iterator<String> {

	private final Iterator<DeveloperCertificate> certificates;

	public ProvisionProfileIterator(ProvisionProfileInfo profile) {
		this.certificates = profile.certificates.iterator();
	}

	@Override
	public boolean hasNext() {
		return certificates.hasNext();
	}

	@Override
	public String next() {
		return certificates.next().toString();
	}
}
