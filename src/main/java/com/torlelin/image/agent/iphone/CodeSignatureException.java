package com.torlelin.image.agent.iphone;

import com.torlelin.image.agent.InternalException;

/**
 * The device refused to launch an application whose code signature it does not accept.
 */
public class CodeSignatureException extends InternalException {

	private static final long serialVersionUID = 1L;

	public CodeSignatureException(String bundleId) {
		super(null, "The application: " + bundleId + " has a code signature the device does not accept.",
				USER_INPUT_ERROR);
	}
}
