package com.torlelin.device.instrumentation.ios;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.config.Settings;
import com.torlelin.device.ios.profile.ProvisionProfileInfo;
import com.torlelin.utils.ExecutionContext;

import lombok.SneakyThrows;

/**
 * Re-signs an iOS app (.ipa) with a provisioning profile: unpacks the ipa, embeds the profile as
 * {@code embedded.mobileprovision} in the app, signs the app with the entitlements file through
 * codesign (the setting {@code ios.codesign}, else {@code codesign} on the PATH), with the profile's
 * first developer certificate as identity, and packs the output file.
 */
public class IosInstrumentation {

	private static final Logger log = Logger.getLogger(IosInstrumentation.class);

	private final File app;
	private final File workDir;
	private final ExecutionContext context;
	private File workFolder;
	private File entitlementsFile;
	private File outputFile;
	private ProvisionProfileInfo provisionProfile;

	/**
	 * @param app the ipa to sign
	 * @param workDir where the ipa is unpacked while it is signed
	 * @param uuid a device UDID, not needed to sign with a provisioning profile; callers pass null
	 * @param signingIdentityFile a signing key, not needed either: the profile's certificate is the
	 *            identity; callers pass null
	 * @param context on whose behalf the signing runs
	 */
	public IosInstrumentation(File app, File workDir, String uuid, File signingIdentityFile, ExecutionContext context) {
		this.app = app;
		this.workDir = workDir;
		this.context = context;
	}

	public void setEntitlementsFile(File entitlementsFile) {
		this.entitlementsFile = entitlementsFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	public void setProvisionProfile(ProvisionProfileInfo provisionProfile) {
		this.provisionProfile = provisionProfile;
	}

	public void instrument() throws IOException, InterruptedException {
		log.info("Signing " + app + " with profile " + provisionProfile.getName() + " for " + context);
		workFolder = Files.createTempDirectory(workDir.toPath(), "sign").toFile();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(app))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File file = new File(workFolder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					FileUtils.copyToFile(in, file);
				}
			}
		}
		File[] apps = new File(workFolder, "Payload").listFiles((dir, name) -> name.endsWith(".app"));
		File appFolder = apps[0];
		FileUtils.copyFile(provisionProfile.getProvisionFile(), new File(appFolder, "embedded.mobileprovision"));

		String identity = provisionProfile.certificateFingerprints().iterator().next();
		Process process = new ProcessBuilder(Settings.getInstance().getProperty("ios.codesign", "codesign"), "-f", "-s", identity,
				"--entitlements", entitlementsFile.getAbsolutePath(), appFolder.getAbsolutePath()).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("codesign failed: " + output);
		}
		log.info("codesign: " + output);

		Collection<File> files = FileUtils.listFiles(workFolder, null, true);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile))) {
			for (File file : files) {
				out.putNextEntry(new ZipEntry(workFolder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
				FileUtils.copyFile(file, out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Deletes the unpacked copy.
	 */
	public void cleanUp() {
		FileUtils.deleteQuietly(workFolder);
	}

	/**
	 * The CFBundleIdentifier of the app's Info.plist ({@code Payload/<name>.app/Info.plist} in the ipa).
	 */
	@SneakyThrows
	public static String getBundleId(File ipa) {
		try (ZipFile zip = new ZipFile(ipa)) {
			ZipEntry entry = zip.stream().filter(e -> e.getName().matches("Payload/[^/]+\\.app/Info\\.plist")).findFirst().get();
			try (InputStream in = zip.getInputStream(entry)) {
				return ((NSDictionary) PropertyListParser.parse(in)).objectForKey("CFBundleIdentifier").toString();
			}
		}
	}
}
