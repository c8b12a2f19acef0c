package com.torlelin.device.state;

/**
 * Told about changes of a device's state.
 */
public interface StateListener {
}
