package com.torlelin.image;

/**
 * The reply of a device operation, and whether the device reported it as an error.
 */
public class OperationResult {
	public final String result;
	public final boolean error;

	public OperationResult(String result, boolean error) {
		this.result = result;
		this.error = error;
	}
}
