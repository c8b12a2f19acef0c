/*
 * Wraps AndroidInstrumentation.resignApk as a Callable so runInstrumentation can run re-signing on
 * TaskExecutor and wait on its future.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressMonitor;

import java.io.File;
import java.util.concurrent.Callable;

final class ResignTask implements Callable<Boolean> {
	final File inputApk;
	final InstrumentationOptions options;
	final File outputApk;
	/**
	 * Comma list of signature entries to strip, passed through unchanged; null removes all SF, MF
	 * and RSA entries.
	 */
	final String signatureEntriesToDelete;
	final ProgressMonitor progress;

	ResignTask(File inputApk, InstrumentationOptions options, File outputApk,
			String signatureEntriesToDelete, ProgressMonitor progress) {
		this.inputApk = inputApk;
		this.options = options;
		this.outputApk = outputApk;
		this.signatureEntriesToDelete = signatureEntriesToDelete;
		this.progress = progress;
	}

	/**
	 * Keystore values are read from options when the task runs, not when it is created; any
	 * failure comes back as false rather than as an exception.
	 */
	@Override
	public Boolean call() {
		return AndroidInstrumentation.resignApk(
				inputApk, new File(options.getKeystoreFile()), options.getKeystorePassword(),
				options.getKeyPassword(), options.getAlias(), outputApk, signatureEntriesToDelete,
				progress);
	}
}
