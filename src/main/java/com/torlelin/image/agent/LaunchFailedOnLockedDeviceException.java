package com.torlelin.image.agent;

/**
 * An application could not be launched because the device is locked.
 */
public class LaunchFailedOnLockedDeviceException extends InternalException {

	private static final long serialVersionUID = 1L;

	public LaunchFailedOnLockedDeviceException() {
		super(null, "The application can not be launched while the device is locked.", DEVICE_INTERACTION);
	}
}
