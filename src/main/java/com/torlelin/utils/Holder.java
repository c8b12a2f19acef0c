package com.torlelin.utils;

/**
 * A mutable slot for one value.
 */
public class Holder<T> {

	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
