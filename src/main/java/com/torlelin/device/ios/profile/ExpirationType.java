package com.torlelin.device.ios.profile;

/**
 * What decides a profile's expiry: the profile's own date, or its signing certificate's earlier one.
 */
public enum ExpirationType {
	PROVISION, CERTIFICATE, UNKNOWN
}
