package com.torlelin.image.agent;

/**
 * The agent's unchecked failure: a message, the cause and an id that tells what kind of failure it is.
 */
public class InternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
	public static final String OPERATION_FAILURE = "OPERATION_FAILURE";
	public static final String DEVICE_INTERACTION = "DEVICE_INTERACTION";
	public static final String USER_INPUT_ERROR = "USER_INPUT_ERROR";
	public static final String STOP_BY_USER = "STOP_BY_USER";

	private final String causeId;

	public InternalException(Throwable cause, String message, String causeId) {
		super(message, cause);
		this.causeId = causeId;
	}

	public String getCauseId() {
		return causeId;
	}
}
