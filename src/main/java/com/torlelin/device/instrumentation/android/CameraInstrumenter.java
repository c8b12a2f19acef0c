/*
 * Rewrites a decoded APK folder so that it uses a mock camera. The manifest gets the storage
 * permission when requested and a mock component built from the package suffix and the mock class
 * name. Camera references in smali files are then replaced, and the mock archive is copied into
 * the folder. The overridden getters supply these names to ApkInstrumenter.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CameraInstrumenter extends ApkInstrumenter{
	private static Logger log = Logger.getLogger(CameraInstrumenter.class);
    public static final String MOCK_CLASS_NAME = "com.mock.ImR";
    private static final String WRITE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
	private final boolean addWritePermission;
	public static final String ORIGINAL_CAMERA_DESCRIPTOR = "Landroid/hardware/Camera";
	public static final String MOCK_CAMERA_DESCRIPTOR = "Lcom/mock/Camera";
	public static final String MOCK_PACKAGE_SUFFIX = ".mcip.ir";

	/**
	 * Inverts its flag: passing true, as is done for APKs that already hold the permission, keeps
	 * a second entry out of the manifest.
	 */
	CameraInstrumenter(File apkFolder, boolean skipWritePermission) {
		super(apkFolder);
		this.addWritePermission = !skipWritePermission;
	}

	public void invoke() {
		log.debug("=== Start to instrumenting the camera at '" + apkFolder.getName() + "' ===");
		try{
			// get the manifest file
			Document manifest = readManifest();
			if(addWritePermission){
				addPermission(manifest, WRITE_PERMISSION);
			}
			// A failure in any manifest step, including the permission, is rethrown as an
			// InternalException before any smali file is touched.
			addMockComponent(manifest, getPackageSuffix(), getMockClassName());
			
			writeManifest(manifest);
		} catch (Exception e) {
			log.error("Failed to instrument camera", e);
			throw new InternalException(null, "Failed to instrument camera",
					InternalException.OPERATION_FAILURE);
		}
		
		// replace instances of Camera with the camera of the mock server
		replaceReferences();
		
		// copy the mock server to the unzipped apk folder
		copyMockArchive(apkFolder, getMockArchiveName());
		
	}

	@Override
	protected String getMockClassName() {
		return MOCK_CLASS_NAME;
	}

	@Override
	protected String getPackageSuffix() {
		return MOCK_PACKAGE_SUFFIX;
	}
	
	@Override
	protected String getMockArchiveName() {
		return "camera_mock.zip";
	}
	
	@Override
	protected void patchCameraReferences(File smaliFile) {
		try {
			// The returned count is logged only when positive; an IOException is dropped without
			// logging.
			long change = replaceInFile(smaliFile, CameraInstrumenter.MOCK_CAMERA_DESCRIPTOR, CameraInstrumenter.ORIGINAL_CAMERA_DESCRIPTOR);
			if(change > 0){
				log.debug(change + " changes at: " + smaliFile.getName());
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Appends a uses-permission element to the first manifest element without checking for an
	 * existing one. When there is no such element, item(0) is null, and the resulting exception is
	 * logged and rethrown.
	 */
	private static void addPermission(Document manifestNode, String permission) {
		try
		{
			NodeList manifest = manifestNode.getElementsByTagName("manifest");
			Element usesPermission = manifestNode
					.createElement("uses-permission");
			usesPermission.setAttribute("android:name", permission);
			manifest.item(0).appendChild(usesPermission);
		}	
		catch(Exception e)
		{
			log.warn("Can not add permission To AndroidManifest",e);
			throw e;
		}
	}
}
