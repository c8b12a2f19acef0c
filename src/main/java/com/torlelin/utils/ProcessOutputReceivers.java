package com.torlelin.utils;

public class ProcessOutputReceivers {

	/**
	 * A receiver that hands the output back as it was printed.
	 */
	public static ProcessOutputReceiver createDefault() {
		return output -> output;
	}
}
