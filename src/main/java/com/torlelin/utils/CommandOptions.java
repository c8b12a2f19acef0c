package com.torlelin.utils;

/**
 * How a command's output is taken: the receiver that turns it into the result.
 */
public class CommandOptions {

	private static final CommandOptions DEFAULT = new CommandOptions(ProcessOutputReceivers.createDefault());

	private final ProcessOutputReceiver receiver;

	public CommandOptions(ProcessOutputReceiver receiver) {
		this.receiver = receiver;
	}

	public static CommandOptions getDefault() {
		return DEFAULT;
	}

	public ProcessOutputReceiver getReceiver() {
		return receiver;
	}
}
