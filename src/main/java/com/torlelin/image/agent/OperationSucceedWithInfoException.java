package com.torlelin.image.agent;

/**
 * The operation ended with a notice (the message) instead of its plain result; operationResult holds the
 * result the device sent with it.
 */
public class OperationSucceedWithInfoException extends InternalException {

	private static final long serialVersionUID = 1L;

	public final String operationResult;

	public OperationSucceedWithInfoException(String info, String operationResult) {
		super(null, info, OPERATION_FAILURE);
		this.operationResult = operationResult;
	}
}
