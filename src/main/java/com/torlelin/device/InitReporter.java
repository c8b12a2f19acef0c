package com.torlelin.device;

/**
 * Told about the steps of starting a device's automation, and when the automator has started.
 */
public interface InitReporter {

	void startStep(String step);

	void endStep(String step, String result);

	void failStep(String step, String result, Exception e);

	void setAutomatorStarted(boolean started);
}
