package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Patches a decoded APK folder for fingerprint mocking: the mock receiver in the manifest,
 * FingerprintManager references (smart: BiometricPrompt too) pointed at the mocks, then
 * fingerprint_mock.zip copied in.
 */
public class FingerprintInstrumenter extends ApkInstrumenter {
	private static Logger log = Logger.getLogger(FingerprintInstrumenter.class);
	public static final String MOCK_CLASS_NAME = "com.mock.FpR";
	private static final String[][] DESCRIPTORS = {
			{ "Landroid/hardware/fingerprint/FingerprintManager", "Lcom/mock/FingerprintManager" },
			{ "Landroid/hardware/biometrics/BiometricPrompt", "Lcom/mock/BiometricPrompt" } };
	private final boolean smart;

	FingerprintInstrumenter(File apkFolder, boolean smart) {
		super(apkFolder);
		this.smart = smart;
	}

	public void invoke() {
		try {
			Document manifest = readManifest();
			addMockComponent(manifest, getPackageSuffix(), getMockClassName());
			writeManifest(manifest);
		} catch (Exception e) {
			log.error("Failed to instrument fingerprint", e);
			throw new InternalException(e, "Failed to instrument fingerprint", InternalException.OPERATION_FAILURE);
		}
		replaceReferences();
		copyMockArchive(apkFolder, getMockArchiveName());
	}

	@Override
	protected String getMockClassName() {
		return MOCK_CLASS_NAME;
	}

	@Override
	protected String getPackageSuffix() {
		return ".mfp.ir";
	}

	@Override
	protected String getMockArchiveName() {
		return "fingerprint_mock.zip";
	}

	@Override
	protected void patchCameraReferences(File smaliFile) {
		try {
			for (int i = 0; i < (smart ? 2 : 1); i++) {
				replaceInFile(smaliFile, DESCRIPTORS[i][1], DESCRIPTORS[i][0]);
			}
		} catch (IOException e) {
			log.warn("Failed to patch " + smaliFile, e);
		}
	}
}
