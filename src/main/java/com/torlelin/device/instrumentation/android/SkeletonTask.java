package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ProgressMonitor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * Makes the secure APK: the app decoded (code only, resources kept as they are), a skeleton copy
 * whose FLAG_SECURE uses are patched out, rebuilt, re-signed and aligned into the secure file.
 */
final class SkeletonTask implements Callable<SkeletonResult> {
	private final ProgressMonitor progress;
	private final InstrumentationOptions options;
	private final File apkSecure;

	SkeletonTask(ProgressMonitor progress, ApkInfo apkInfo, InstrumentationOptions options, File apkSecure) {
		this.progress = progress;
		this.options = options;
		this.apkSecure = apkSecure;
	}

	@Override
	public SkeletonResult call() throws Exception {
		File workFolder = Files.createTempDirectory(InstrumentationUtils.getWorkFolder().toPath(), "skeleton").toFile();
		File decodedFolder = InstrumentationUtils.decodeApk(new File(options.getAppApk()), true, false, true, false);
		progress.setProgressStat(3, "Process...(3/7)");
		File skeletonFolder = new File(workFolder, "skeleton");
		FileUtils.copyDirectory(decodedFolder, skeletonFolder);
		SecureFlagSmaliPatcher.instrumentDirectory(skeletonFolder);
		File skeletonApk = InstrumentationUtils.buildApk(skeletonFolder, false);
		progress.setProgressStat(4, "Process...(4/7)");
		if (!AndroidInstrumentation.resignApk(skeletonApk, new File(options.getKeystoreFile()), options.getKeystorePassword(),
				options.getKeyPassword(), options.getAlias(), apkSecure, "true", progress)) {
			throw new InternalException(null, "Failed to sign " + apkSecure, InternalException.OPERATION_FAILURE);
		}
		return new SkeletonResult(workFolder, decodedFolder, skeletonFolder, skeletonApk);
	}
}
