package com.torlelin.device;

/**
 * Reports the steps of a device's initialization to the one who started it.
 */
public interface StepReporter {

	void startStep(String step);

	void endStep(String step, String status);

	void endStepWithError(String step, String status, Throwable error);
}
