package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the patches applied to an APK folder decoded by apktool: the manifest, the smali
 * references and the mock archive (a zip of smali shipped beside this class).
 */
public abstract class ApkInstrumenter {
	private static Logger log = Logger.getLogger(ApkInstrumenter.class);
	protected final File apkFolder;

	protected ApkInstrumenter(File apkFolder) {
		this.apkFolder = apkFolder;
	}

	protected abstract String getMockClassName();

	protected abstract String getPackageSuffix();

	protected abstract String getMockArchiveName();

	/** Patches one smali file's references to the mocked API. */
	protected abstract void patchCameraReferences(File smaliFile);

	protected Document readManifest() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(apkFolder, "AndroidManifest.xml"));
	}

	protected void writeManifest(Document manifest) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(manifest), new StreamResult(new File(apkFolder, "AndroidManifest.xml")));
	}

	/**
	 * Adds the mock as an exported receiver of the action {@code <package><suffix>}, by which the
	 * agent talks to it.
	 */
	protected void addMockComponent(Document manifest, String packageSuffix, String mockClassName) {
		Element root = manifest.getDocumentElement();
		Element receiver = manifest.createElement("receiver");
		receiver.setAttribute("android:name", mockClassName);
		receiver.setAttribute("android:exported", "true");
		Element filter = manifest.createElement("intent-filter");
		Element action = manifest.createElement("action");
		action.setAttribute("android:name", root.getAttribute("package") + packageSuffix);
		filter.appendChild(action);
		receiver.appendChild(filter);
		root.getElementsByTagName("application").item(0).appendChild(receiver);
	}

	/** Calls patchCameraReferences for every smali file of every smali folder. */
	protected void replaceReferences() {
		File[] folders = apkFolder.listFiles((dir, name) -> name.startsWith("smali"));
		for (File folder : folders) {
			for (File file : FileUtils.listFiles(folder, new String[] { "smali" }, true)) {
				patchCameraReferences(file);
			}
		}
	}

	/**
	 * Replaces every occurrence of original by replacement in the file; gives the number replaced.
	 */
	protected long replaceInFile(File file, String replacement, String original) throws IOException {
		String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		long count = (text.length() - text.replace(original, "").length()) / original.length();
		if (count > 0) {
			FileUtils.writeStringToFile(file, text.replace(original, replacement), StandardCharsets.UTF_8);
		}
		return count;
	}

	/** Unpacks the named mock archive (a resource of this package) into the folder. */
	protected static void copyMockArchive(File folder, String archiveName) {
		try (InputStream in = ApkInstrumenter.class.getResourceAsStream(archiveName);
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (!entry.isDirectory()) {
					FileUtils.copyToFile(zip, new File(folder, entry.getName()));
				}
			}
		} catch (Exception e) {
			log.error("Failed to copy " + archiveName, e);
			throw new InternalException(e, "Failed to copy " + archiveName, InternalException.OPERATION_FAILURE);
		}
	}
}
