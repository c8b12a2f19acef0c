package com.torlelin.device;

/**
 * An Android key press: the key code, the meta state (shift) and whether the device may press it
 * the fast way (several times in one command).
 */
public class DeviceKey {
	private static final int META_SHIFT_ON = 1;
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
	private static final String SHIFTED_DIGITS = ")!@#$%^&*(";
	private static final String SYMBOLS = ",.`-=[]\\;'/";
	private static final String SHIFTED_SYMBOLS = "<>~_+{}|:\"?";
	private static final int[] SYMBOL_CODES = {55, 56, 68, 69, 70, 71, 72, 73, 74, 75, 76};

	public final int keyCode;
	public final int metaState;
	public final boolean fastPress;

	public DeviceKey(int keyCode, int metaState, boolean fastPress) {
		this.keyCode = keyCode;
		this.metaState = metaState;
		this.fastPress = fastPress;
	}

	/**
	 * One character, as typed on a US keyboard, or one of {volume_up}, {volume_down}, {paste},
	 * {switch}. Throws IllegalArgumentException for anything else.
	 */
	public static DeviceKey fromText(String text) {
		switch (text.toLowerCase()) {
		case "{volume_up}":
			return new DeviceKey(24, 0, false);
		case "{volume_down}":
			return new DeviceKey(25, 0, false);
		case "{paste}":
			return new DeviceKey(279, 0, false);
		case "{switch}":
			return new DeviceKey(204, 0, false);
		}
		if (text.length() != 1) {
			throw new IllegalArgumentException("No key for " + text);
		}
		char c = text.charAt(0);
		if (LETTERS.indexOf(c) >= 0) {
			return new DeviceKey(29 + LETTERS.indexOf(c), 0, true);
		} else if (LETTERS.indexOf(Character.toLowerCase(c)) >= 0) {
			return new DeviceKey(29 + LETTERS.indexOf(Character.toLowerCase(c)), META_SHIFT_ON, true);
		} else if (c >= '0' && c <= '9') {
			return new DeviceKey(7 + c - '0', 0, true);
		} else if (SHIFTED_DIGITS.indexOf(c) >= 0) {
			return new DeviceKey(7 + SHIFTED_DIGITS.indexOf(c), META_SHIFT_ON, true);
		} else if (SYMBOLS.indexOf(c) >= 0) {
			return new DeviceKey(SYMBOL_CODES[SYMBOLS.indexOf(c)], 0, true);
		} else if (SHIFTED_SYMBOLS.indexOf(c) >= 0) {
			return new DeviceKey(SYMBOL_CODES[SHIFTED_SYMBOLS.indexOf(c)], META_SHIFT_ON, true);
		}
		switch (c) {
		case ' ':
			return new DeviceKey(62, 0, true);
		case '\t':
			return new DeviceKey(61, 0, true);
		case '\n':
			return new DeviceKey(66, 0, true);
		case '\b':
			return new DeviceKey(67, 0, true);
		}
		throw new IllegalArgumentException("No key for " + text);
	}
}
