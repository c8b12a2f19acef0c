package com.torlelin.image.agent;

/**
 * The device refused an operation with a warning.
 */
public class OperationFailureException extends InternalException {

	private static final long serialVersionUID = 1L;

	public OperationFailureException(Throwable cause, String message) {
		super(cause, message, OPERATION_FAILURE);
	}
}
