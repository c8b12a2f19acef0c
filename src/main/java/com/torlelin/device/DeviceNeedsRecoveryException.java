package com.torlelin.device;

import com.torlelin.config.Settings;
import com.torlelin.image.agent.InternalException;

/**
 * The device must be recovered (its automation restarted) before it can go on.
 */
public class DeviceNeedsRecoveryException extends InternalException {

	private static final long serialVersionUID = 1L;

	public enum DeviceRecoveryMethod {
		RestartAutomation, AutomationRestarted
	}

	public final DeviceRecoveryMethod suggestedRecoveryMethod;
	/**
	 * The operation's result, kept only when the setting {@code device.recovery.suppress} is true: then
	 * the caller goes on with it instead of recovering. Null otherwise.
	 */
	public final String suppressedResult;

	public DeviceNeedsRecoveryException(DeviceRecoveryMethod method, String message) {
		this(method, message, null);
	}

	public DeviceNeedsRecoveryException(DeviceRecoveryMethod method, String message, String result) {
		super(null, message, DEVICE_INTERACTION);
		suggestedRecoveryMethod = method;
		suppressedResult = Boolean.parseBoolean(Settings.getInstance().getProperty("device.recovery.suppress"))
				? result : null;
	}
}
