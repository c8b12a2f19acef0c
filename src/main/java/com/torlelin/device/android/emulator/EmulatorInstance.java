package com.torlelin.device.android.emulator;

/**
 * A started emulator: the device and the emulator's process (null when none could start).
 */
public class EmulatorInstance {

	private final EmulatorDevice device;
	private final Process process;

	public EmulatorInstance(EmulatorDevice device, Process process) {
		this.device = device;
		this.process = process;
	}

	public EmulatorDevice getDevice() {
		return device;
	}

	public Process getProcess() {
		return process;
	}
}
