/*
 * Wraps the text a command printed.
 */
package com.torlelin.utils;

/**
 * The text a command printed.
 */
public class CommandOutput {
	private final String text;

	public CommandOutput(String text) {
		this.text = text;
	}

	public boolean isEmpty() {
		// Whitespace-only text, such as a lone newline, counts as empty.
		return text.trim().isEmpty();
	}

	@Override
	public String toString() {
		return text;
	}
}
