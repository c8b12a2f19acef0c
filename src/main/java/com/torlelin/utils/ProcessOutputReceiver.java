package com.torlelin.utils;

/**
 * Takes the text a finished command printed; what it returns is the command's result.
 */
public interface ProcessOutputReceiver {

	String receive(String output);
}
