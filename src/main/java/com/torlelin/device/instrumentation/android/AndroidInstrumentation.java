/*
 * Turns an Android APK into an instrumented, re-signed APK and describes the output files in an
 * InstrumentationResult. The command-line main and the instrumentApk* overloads all end in
 * instrumentApkFileWithId. That method parses the APK, picks an output folder, and either copies
 * an already instrumented APK or calls runInstrumentation. runInstrumentation submits skeleton and
 * re-sign tasks to TaskExecutor, patches camera, fingerprint and secure-flag code into a decoded
 * copy in between, and waits for both tasks in its finally block. Progress moves through steps 1
 * to 7, and a true return from setProgressStat makes the current method return null.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.config.Settings;
import com.torlelin.utils.DefaultProgress;
import com.torlelin.utils.ErrorReporter;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.ProgressMonitor;
import com.torlelin.utils.ResultFolders;
import com.torlelin.utils.TempFiles;
import com.torlelin.utils.ValueUtils;
import com.torlelin.utils.executor.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class AndroidInstrumentation {

	private static Logger log = Logger.getLogger(AndroidInstrumentation.class);
	/**
	 * Version suffix used in output file names when the caller passes a null version, so names end
	 * in ".2".
	 */
	private static String defaultVersion = "2";

	/**
	 * Process-wide switch that instrumentApkWithId reads only when a non-null version is passed;
	 * with a null version the "instrumentation.use_new_instrumentation" setting decides instead.
	 */
	private static boolean useNewInstrumentation = false;

	/**
	 * Command-line entry that parses the arguments into InstrumentationOptions, settles the
	 * signing keystore, checks that the APK exists, then instruments with output placed by -outApk
	 * or -bundleFile or under the user's home. It exits with status 1 on bad usage, a missing APK
	 * or any exception, and with 0 otherwise, even when instrumentation returned null.
	 */
	public static void main(String[] args) {

		if (args == null || args.length == 0) {
			printUsageAndExit();
		}
		InstrumentationOptions options = new InstrumentationOptions();
		new ProductContext("seetest");

		options.parseArgs(args);

		// Starts from the KeystoreManager values; with -defaultKeystore they are copied into
		// options, because ResignTask later reads the signing values from options and not from
		// KeystoreManager.
		File keystore = new File(KeystoreManager.getInstance().getKeystoreFile());
		String storepass = KeystoreManager.getInstance().getKeystorePassword();
		String alias = KeystoreManager.getInstance().getKeyAlias();
		String keypass = KeystoreManager.getInstance().getKeyPassword();

		if (!options.isDefaultKeystore()) {
			keystore = new File(options.getKeystoreFile());
			storepass = options.getKeystorePassword();
			keypass = options.getKeyPassword();
			alias = options.getAlias();
		} else {
			options.setKeystoreFile(keystore.getAbsolutePath());
			options.setKeystorePassword(storepass);
			options.setKeyPassword(keypass);
			options.setKeyAlias(alias);
		}

		if (options.isDebug()) {
			System.out.println("Keystore file: " + keystore.getAbsolutePath());
			System.out.println("storepass: " + storepass);
			System.out.println("keypass: " + keypass);
			System.out.println("alias: " + alias);
		}

		File apk = new File(options.getAppApk());

		if (!apk.exists()) {
			System.err.println("File not found: " + apk.getPath());
			System.exit(1);
		}

		final PrintStream realOut = System.out;
		// Everything printed to System.out during instrumentation goes into a discarded buffer;
		// realOut is kept so ConsoleProgress and the final "Success!" still reach the console.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));

		try {
		    System.err.println("Verify keystore/storepass/keypass/alias ...");
		    // Runs before instrumentation so the credentials are checked ahead of any APK work.
		    ApkSigner.verifyKeystore(keystore.getAbsolutePath(), storepass, alias, keypass);

		    ConsoleProgress totalProgress = new ConsoleProgress(realOut);
			// overrideDefaultPathWithUserHome is true here, and the null meta-clear value makes
			// resignApk strip all SF, MF and RSA signature entries.
			InstrumentationResult instrumentationResult = instrumentApkFile(totalProgress, false, null, apk, true, options, null);
			if (instrumentationResult != null) {
				realOut.println("Success!");
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		System.exit(0);
	}

	/**
	 * Changes the flag for every later call in the process; it is read only when a version is
	 * supplied.
	 */
	public static void setUseNewInstrumentation(boolean useNewInstrumentation) {
		AndroidInstrumentation.useNewInstrumentation = useNewInstrumentation;
	}

	/**
	 * Old camera-only form: camera true maps to flag 1, and the keystore comes from
	 * KeystoreManager.
	 */
	@Deprecated
	public static InstrumentationResult instrumentApk(ProgressMonitor progress, String application, boolean applyProgress, String version, boolean camera) {
		return AndroidInstrumentation.instrumentApkWithId(progress, application, applyProgress, version, camera ? 1 : 0, null,
				null);
	}

	/**
	 * Same as instrumentApkWithId with a null id, so output goes to the result folder
	 * ResultFolders gives for null.
	 */
	public static InstrumentationResult instrumentApkWithFlags(ProgressMonitor progress, String application, boolean applyProgress, String version,
			int flags, KeystoreSettings keystoreSettings) {
		return AndroidInstrumentation.instrumentApkWithId(progress, application, applyProgress, version, flags, keystoreSettings, null);
	}

	/**
	 * Builds InstrumentationOptions from settings and the arguments, then runs
	 * instrumentApkFileWithId with output in the result folder for id. Any exception is logged and
	 * turned into a null return, so callers see either a result or null. Example: flags 5 (binary
	 * 101) turns on camera and smart fingerprint but not plain fingerprint.
	 */
	public static InstrumentationResult instrumentApkWithId(ProgressMonitor progress, String application, boolean applyProgress, String version,
			int flags, KeystoreSettings keystoreSettings, Long id) {
		File fileApk = new File(application);
		// Read from the "apk.meta.clear" setting with default "true"; resignApk reads it as a
		// comma list of signature entries to strip.
		String metaClearParameter = ValueUtils.valueOrDefault(Settings.getInstance().getProperty(
				"apk.meta.clear"), "true");
		boolean useServicesMode;
		if (version == null) {
			useServicesMode = Boolean.parseBoolean(ValueUtils.valueOrDefault(Settings.getInstance().getProperty(
					"instrumentation.use_new_instrumentation"), "false"));
		}
		else {
			useServicesMode = useNewInstrumentation;
		}

		InstrumentationOptions options = new InstrumentationOptions();
		if (keystoreSettings == null) {
			// Without explicit settings the keystore config is reloaded from Settings with
			// verification; if a key is missing there, loadKeystoreConfig returns false and the
			// values KeystoreManager already holds are used.
			KeystoreManager.getInstance().loadKeystoreConfig(true);
			options.setKeystoreFile(KeystoreManager.getInstance().getKeystoreFile());
			options.setKeystorePassword(KeystoreManager.getInstance().getKeystorePassword());
			options.setKeyAlias(KeystoreManager.getInstance().getKeyAlias());
			options.setKeyPassword(KeystoreManager.getInstance().getKeyPassword());
		} else {
			options.setKeystoreFile(keystoreSettings.getKeystoreFile());
			options.setKeystorePassword(keystoreSettings.getKeystorePassword());
			options.setKeyAlias(keystoreSettings.getKeyAlias());
			options.setKeyPassword(keystoreSettings.getKeyPassword());
		}

		options.setAppApk(application);
		// flag bits: 1 = camera, 2 = fingerprint, 4 = smart fingerprint
		options.setCamera((flags & 1) != 0);
		options.setFingerprint((flags & 2) != 0);
		options.setSmartFingerprint((flags & 4) != 0);
		options.setService(useServicesMode);

		try {
			return instrumentApkFileWithId(progress, applyProgress, version, fileApk, false, options, metaClearParameter, id);
		} catch (Exception e) {
			log.error("failed to instrument " + application, e);
			return null;
		}
	}

	public static InstrumentationResult instrumentApkFile(ProgressMonitor progress,
			boolean applyProgress, String version, File fileApk, boolean overrideDefaultPathWithUserHome,
			 InstrumentationOptions options, String metaClearParameter) {
				return instrumentApkFileWithId(progress, applyProgress, version, fileApk, overrideDefaultPathWithUserHome, options, metaClearParameter, null);
	}

	/**
	 * Reports step 1, parses the APK, resolves the output folder and names the output after the
	 * package, the main activity and the version. An already instrumented APK is only copied into
	 * the result folder; any other goes through runInstrumentation, whose exceptions pass through
	 * to the caller. Step 7 is set in the finally block, so it is reported on failure too.
	 */
	public static InstrumentationResult instrumentApkFileWithId(ProgressMonitor progress,
				boolean applyProgress, String version, File fileApk, boolean overrideDefaultPathWithUserHome,
				InstrumentationOptions options, String metaClearParameter, Long id) {
		InstrumentationResult instrumentationResult = null;

		try {

			if (progress == null) {
				progress = DefaultProgress.getInstance();
			}

			// Seven steps: step 1 is set here, steps 2 and 6 in runInstrumentation, and step 7 in
			// the finally block.
			progress.setMinMaxBounds(0, 7);

			if (progress.setProgressStat(1, "Process...(1/7)")) {
				return null;
			}

			boolean camera = options.isCamera();

			ApkInfo apkInfo = InstrumentationUtils.parseApk(fileApk,
					camera, options.isFingerprint() || options.isSmartFingerprint());

			// With applyProgress a missing Internet permission is only reported and
			// instrumentation continues; without it an InternalException with USER_INPUT_ERROR
			// stops the run.
			if (!apkInfo.hasInternetPermission) {
				if (applyProgress) {
					ErrorReporter.getInstance().reportError(
							"<html><body>The APK file should have an 'Internet Permission' in order to launch the application in instrumented mode.<br>Click  <A href=\""
									+ Settings.getInstance().getHelpUrl("Instrumenting Android Applications") + "\">here</A> for more information.</body></html>", "Failure: APK 'Internet Permission' is missing !");
				} else {
					throw new InternalException(null, "The APK file should have an 'Internet Permission' in order to launch the application in instrumented mode.",
							InternalException.USER_INPUT_ERROR);
				}
			}

			File resultFolder = ResultFolders.getResultFolder(id);
			// Output folder order: parent of -outApk (unless a bundle is asked for, as its folder
			// is deleted), else ~/resultInstrumentation (created if absent); otherwise the result
			// folder for id.
			if (overrideDefaultPathWithUserHome) {
				String outApk = options.getOutApk();
				if (outApk != null && !outApk.isEmpty() && options.getBundleFile() == null) {
					resultFolder = new File(outApk).getAbsoluteFile().getParentFile();
				} else {
					resultFolder = new File(System.getProperty("user.home"), "resultInstrumentation");
					if (!resultFolder.exists())
						resultFolder.mkdirs();
				}
			}
			log.info("state 0");
			instrumentationResult = new InstrumentationResult();

			String packageName = apkInfo.packageName;
			String fullyQualifiedMainActivity = apkInfo.activityName;
			boolean alreadyInstrumentApk = apkInfo.alreadyInstrumented;
			String versionSuffix = version == null ? defaultVersion: version;

			// Example: package "com.app", activity "com.app.Main" and a null version give
			// "com.appcom.app.Main.2"; the two names are joined with no separator.
			String fileToInstrumentationName = packageName	+ fullyQualifiedMainActivity + "." + versionSuffix;
			boolean isWatchSupported = apkInfo.watchSupported;

			instrumentationResult.setMainActivity(fullyQualifiedMainActivity);
			instrumentationResult.setPackageName(packageName);
			instrumentationResult.setWatchSupported(isWatchSupported);

			// No re-signing happens here: the input file is copied unchanged under the derived
			// name, and the result keeps the package, activity and watch values set above.
			if (alreadyInstrumentApk) {
				File toFile = new File(resultFolder, fileToInstrumentationName + ".apk");
				FileUtils.copyFile(fileApk, toFile);

				instrumentationResult.setApkFile(toFile);
			} else {
				// Replaces the result built above with the one runInstrumentation returns, which
				// is null when setProgressStat returned true there.
				instrumentationResult = runInstrumentation(progress, apkInfo, fileApk, resultFolder, fileToInstrumentationName, versionSuffix, packageName, fullyQualifiedMainActivity, options, metaClearParameter);
			}

		} finally {
			if(progress.setProgressStat(7, "Process...(7/7)")){
			}
		}
		if (instrumentationResult != null) {
			return instrumentationResult;
		}
		else
		{
			// Reached only when runInstrumentation returned null; the copy path always leaves a
			// result.
			log.warn("Failed to instrument android application");
			return null;
		}
	}

	/**
	 * Prints the usage text to stderr and exits with status 1; the Windows and other variants
	 * differ only in the program name and column spacing.
	 */
	private static void printUsageAndExit() {

		String usage;
		if(OsUtils.isWindows()){
			usage = "instrument.exe <sign configuration> -appApk <application APK> -bundleFile <bundleFile> [-camera]\n\n" +
					"Sign configuration:\n" +
					"-defaultKeystore  - will use the default keystore (ignore keysore, storepass, keypass and alias)\n" +
					"or\n" +
					"-keystore      <keystore>            - the keystore file used to sign the apk\n" +
					"-storepass     <storepass>           - the password for the keystore\n" +
					"-keypass       <keypass>             - the password for the used key\n" +
					"-alias         <alias>               - the alias used in keystore\n\n" +
					"-appApk        <application APK>     - the target application apk file path\n" +
					"-bundleFile    <bundleFile>          - the output bundle file path \n" +
					"-camera                              - support camera instrumentation (option)\n" +
					"\n" +
					"\nTo disable application security mode:\n" +
					"instrument.exe <sign configuration>  -appApk <application APK> -outApk <out APK path> -disableSecurityMode \n" ;
		}
		else{
			usage =  "./instrument <sign configuration> -appApk <application APK> -bundleFile <bundleFile> [-camera]\n\n" +
					"Sign configuration:\n" +
					"-defaultKeystore                   - will use the default keystore (ignore keysore, storepass, keypass and alias)\n" +
					"or\n" +
					"-keystore      <keystore>         - the keystore file used to sign the apk\n" +
					"-storepass     <storepass>        - the password for the keystore\n" +
					"-keypass       <keypass>          - the password for the used key\n" +
					"-alias         <alias>            - the alias used in keystore\n\n" +
					"-appApk        <application APK>  - the target application apk file path\n" +
					"-bundleFile    <bundleFile>       - the output bundle file path\n" +
					"-camera                           - support camera instrumentation (option)\n" +
					"\n" +
					"\nTo disable application security mode:\n" +
					"./instrument  <sign configuration> -appApk <application APK> -outApk <out APK path> -disableSecurityMode\n" ;
		}

		System.err.println("Error in processing input.\n" + usage);
		System.exit(1);
	}

	@SneakyThrows
	private static InstrumentationResult runInstrumentation(ProgressMonitor progress, ApkInfo apkInfo,
			File fileApk, File resultFolder, String fileToInstrumentationName, String versionSuffix,
			String packageName, String fullyQualifiedMainActivity,
			InstrumentationOptions options, String metaClearParameter) {

		File tempFile = null;
		InstrumentationResult instrumentationResult = null;
		Future<SkeletonResult> skeletonInstrumentationFuture = null;
		Future<Boolean> resignFuture = null;
		try {
			if (progress.setProgressStat(2, "Process...(2/7)")) {
				return null;
			}
			File apkFile = null;
			// An explicit -outApk wins; otherwise the re-signed APK goes to resultFolder under the
			// derived name.
			if (options.getOutApk() != null) {
				apkFile = new File(options.getOutApk());
			}
			if (apkFile == null) {
				apkFile = new File(resultFolder, apkNameFor(fileToInstrumentationName));
			}

			// Target of the skeleton task, always in resultFolder with an "a." prefix, for example
			// "a.com.appcom.app.Main.2.apk".
			File apkSecure = new File(resultFolder, "a." + apkNameFor(fileToInstrumentationName));

			// Points beside apkFile, while the properties file written in stage 1 goes to
			// resultFolder; the two paths are the same only when apkFile lies in resultFolder.
			File propertiesFile = new File(apkFile.getParentFile(), packageName + fullyQualifiedMainActivity + "." + versionSuffix + ".properties");
			boolean disableSecurityMode = options.isDisableSecurityMode();
			//First stage: extract the skeleton and instrument security mode parts
			if (!disableSecurityMode) {
				log.debug("stage 1 ");
				skeletonInstrumentationFuture = submitSkeletonInstrumentation(progress, apkInfo, options, apkSecure, skeletonInstrumentationFuture);
				File file = new File(resultFolder, fileToInstrumentationName + ".properties");
				writeInstrumentationProperties(
					file, fullyQualifiedMainActivity, packageName, apkInfo.watchSupported, apkInfo.applicationVersion, apkInfo.applicationName, apkNameFor(fileToInstrumentationName));
			}

			//second stage camera & fp instrument
			int flags = computeInstrumentationFlags(apkInfo, options);
			// Disabling security mode sets bit 8, so in that case the APK is always decoded and
			// rebuilt even with no camera or fingerprint work.
			if (flags != 0) {
				log.debug("stage 2");
				fileApk = applyPostProcessing(apkInfo, fileApk, options, flags);
			}

			//third stage re-sign
			log.debug("stage 3");
			tempFile = TempFiles.getInstance().createTempFile("temp", Long.toString(System.nanoTime()), null);
			// Re-signs fileApk into apkFile; after stage 2, fileApk is the rebuilt APK rather than
			// the input.
			resignFuture = submitResign(progress, options, metaClearParameter, resignFuture, fileApk, apkFile);
			log.info("stage 4");
			// The result is built before re-signing finishes; its files are valid only once the
			// finally block has seen resignFuture return true.
			instrumentationResult = createResult(packageName, fullyQualifiedMainActivity, options, apkSecure, propertiesFile, apkFile);
		} catch (Exception e) {
			log.error("Instrumentation failed",e);
			throw e;
		} finally {
			if (progress.setProgressStat(6, "Process...(6/7)")) {
				return null;
			}
			// get() blocks until the skeleton task ends. Its folders are then handed, together
			// with tempFile, to a FileDeleter that is started rather than awaited.
			if (skeletonInstrumentationFuture != null) {
				SkeletonResult skeletonResult = skeletonInstrumentationFuture.get();
				new FileDeleter("delete", new File[]{tempFile, skeletonResult.getWorkFolder(),
						skeletonResult.getDecodedFolder(),
						skeletonResult.getSkeletonFolder(),
						skeletonResult.getSkeletonApk()}).start();
			}
			// A null resignFuture means stage 3 was never reached, so this branch also throws when
			// an earlier stage failed; a false result comes from resignApk catching its own error.
			if (resignFuture != null && resignFuture.get()) {
				String bundleFile = options.getBundleFile();
				// A path without the suffix gets it: "out" becomes "out.bundle.zip"; resultFolder is
				// deleted afterwards.
				if (bundleFile != null) {
					if (! bundleFile.endsWith(".bundle.zip")) {
						bundleFile += ".bundle.zip";
					}
					// The whole resultFolder, including the skeleton APK and the properties file,
					// goes into the zip before the folder is deleted.
					FileUtils.zip(resultFolder, new File(bundleFile));
					InstrumentationUtils.deleteFiles(new File[]{resultFolder});
				}
			} else {
				log.warn("Failed to instrument android application");
				 throw new InternalException(null, "Failed to instrument android application",
						 InternalException.OPERATION_FAILURE);
			}
		}
		return instrumentationResult;
	}

	/**
	 * Unlike the already-instrumented path, watchSupported here comes from the service option and
	 * not from the parsed APK.
	 */
	private static InstrumentationResult createResult(String packageName,
			String fullyQualifiedMainActivity, InstrumentationOptions options, File apkSecure,
			File propertiesFile, File apkFile) {
		InstrumentationResult instrumentationResult;
		instrumentationResult = new InstrumentationResult();
		instrumentationResult.setMainActivity(fullyQualifiedMainActivity);
		instrumentationResult.setPackageName(packageName);
		instrumentationResult.setWatchSupported(options.isService());
		instrumentationResult.setApkFile(apkFile);
		instrumentationResult.setSecureApkFile(apkSecure);
		instrumentationResult.setPropertiesFile(propertiesFile);
		return instrumentationResult;
	}

	/**
	 * The resignFuture argument is overwritten, so only the returned future matters.
	 */
	private static Future<Boolean> submitResign(ProgressMonitor progress, InstrumentationOptions options,  String metaClearParameter, Future<Boolean> resignFuture, File fileApk, File apkFile) {
		ResignTask resignTask = new ResignTask(fileApk, options, apkFile, metaClearParameter, progress) ;
		resignFuture = TaskExecutor.getInstance().submit("resignApkSubmit",resignTask);
		return resignFuture;
	}

	/**
	 * Decodes fileApk to a folder, runs each patcher whose flag bit is set, and rebuilds an APK
	 * from the folder. The folder is deleted in the finally block even when a patcher or the build
	 * fails. Patchers run in this order: secure flag, camera, smart fingerprint, plain
	 * fingerprint.
	 */
	private static File applyPostProcessing(ApkInfo apkInfo, File fileApk, InstrumentationOptions options, int flags) throws IOException {
		log.debug("stage 2.1");
		// The fourth argument is true only when security mode is disabled, matching the
		// secure-flag patch below.
		File path = InstrumentationUtils.decodeApk(fileApk, false, false, (flags & 8) != 0, false);
		try {
			log.debug("stage 2.2");
			//post processing
			if ((flags & 8) != 0) {
				SecureFlagSmaliPatcher.instrumentDirectory(path);
			}
			if ((flags & 1) != 0) {
				// hasWritePermission is passed as skipWritePermission, so the storage permission
				// is added only when the APK lacks it.
				new CameraInstrumenter(path, apkInfo.hasWritePermission).invoke();
			}
			if ((flags & 4) != 0) {
				new FingerprintInstrumenter(path, true).invoke();
			}
			if ((flags & 2) != 0) {
				new FingerprintInstrumenter(path, false).invoke();
			}

			log.debug("stage 2.3");
			fileApk = InstrumentationUtils.buildApk(path, false);
			log.debug("stage 2.4");
		} finally {
			org.apache.commons.io.FileUtils.deleteDirectory(path);
		}
		return fileApk;
	}

	// flag bits: 1 = camera, 2 = fingerprint, 4 = smart fingerprint, 8 = security mode disabled
	private static int computeInstrumentationFlags(
			ApkInfo apkInfo, InstrumentationOptions options) {
		// Camera and fingerprint bits are set only when asked for and supported by the parsed APK;
		// unsupported requests are logged and dropped. Smart fingerprint wins over plain, so
		// asking for both gives 4, never 6. Example: camera and smart fingerprint are asked for
		// and the APK supports only the camera, which gives 1.
		int flags = 0;
		if (options.isDisableSecurityMode()) {
			flags |= 8;
		}
		if (options.isCamera()) {
			if (apkInfo.supportsCamera) {
				flags |= 1;
			} else {
				log.warn("Stop camera instrumentation.");
			}
		}

		if (options.isFingerprint() || options.isSmartFingerprint()) {
			if (apkInfo.supportsFingerprint) {
				flags |= options.isSmartFingerprint() ? 4 : 2;
			} else {
				log.warn("Stop fingerprint instrumentation.");
			}
		}
		return flags;
	}

	/**
	 * As in submitResign, the incoming future argument is overwritten and only the return value is
	 * used.
	 */
	private static Future<SkeletonResult> submitSkeletonInstrumentation(ProgressMonitor progress, ApkInfo apkInfo, InstrumentationOptions options, File apkSecure, Future<SkeletonResult> skeletonInstrumentationFuture) {
		SkeletonTask skeletonTask = new SkeletonTask(progress, apkInfo, options, apkSecure) ;
		skeletonInstrumentationFuture = TaskExecutor.getInstance().submit("instrumentSkeletonSubmit",skeletonTask);
		return skeletonInstrumentationFuture;
	}

	private static String apkNameFor(String fileToInstrumentationName) {
		return fileToInstrumentationName + ".apk";
	}

	/**
	 * Strips the signature entries chosen by zipEntryToDelete from a copy of inputApk, signs the
	 * copy and aligns it into outTemp. It returns false instead of throwing on any failure, which
	 * is how ResignTask reports failure to runInstrumentation.
	 */
	static boolean resignApk(File inputApk, File keystore, String storepass,
			String keypass, String alias, File outTemp, String zipEntryToDelete, ProgressMonitor progress) {
		try {
			ArrayList<String> zipEntryList = new ArrayList<String>();
			File tempApk = TempFiles.getInstance().createTempFile("resign", ".apk", null, true);

			// A null value behaves like "true": all SF, MF and RSA entries are removed.
			if(zipEntryToDelete == null){
				zipEntryToDelete = "true";
			}

			// Tokens are matched case-insensitively and without trimming, so " sf" is ignored, as
			// are unknown tokens. "true" and "false" end the scan but keep patterns from earlier
			// tokens, so "mf,false,sf" removes only MF entries. "true" does not add the DSA
			// pattern.
			for(String value : zipEntryToDelete.split(",")){
				if("true".equalsIgnoreCase(value)){
					log.info("delete all zip entries.");

					// all
					zipEntryList.add("reg:META-INF/.*\\.SF");
					zipEntryList.add("reg:META-INF/.*\\.MF");
					zipEntryList.add("reg:META-INF/.*\\.RSA");

					break;
				}
				else if("sf".equalsIgnoreCase(value)){
					zipEntryList.add("reg:META-INF/.*\\.SF");
					log.info("delete sf zip entry.");
				}
				else if("mf".equalsIgnoreCase(value)){
					zipEntryList.add("reg:META-INF/.*\\.MF");
					log.info("delete mf zip entry.");
				}
				else if("rsa".equalsIgnoreCase(value)){
					zipEntryList.add("reg:META-INF/.*\\.RSA");
					log.info("delete rsa zip entry.");
				}
				else if("dsa".equalsIgnoreCase(value)){
					zipEntryList.add("reg:META-INF/.*\\.DSA");
					log.info("delete rsa zip entry.");
				}
				else if("basic".equalsIgnoreCase(value)){
					zipEntryList.add("reg:^META-INF/(.*)[.](SF|RSA|DSA)$");
					log.info("delete SF/RSA/DSA zip entry.");
				}
				else if("false".equalsIgnoreCase(value)){
					break;
				}
			}

			// With no patterns the archive is copied unchanged, keeping any existing signature
			// files.
			if(zipEntryList.size() > 0){
				FileUtils.copyArchiveExcluding(inputApk, tempApk,
						zipEntryList.toArray(new String[]{}));
			}
			else {
				FileUtils.copyArchive(inputApk, tempApk);
			}
			log.info("state 7");
			// Signing and alignment work on the temp copy, and tempApk is deleted only after
			// alignment has written outTemp.
			ApkSigner.signApk(tempApk, keystore, storepass, keypass, alias);
			log.info("state 8");
			InstrumentationUtils.alignApk(tempApk.getAbsolutePath(), outTemp.getAbsolutePath());
			tempApk.delete();
			return true;
		} catch (Exception e) {
			log.error("Failed to re-sign apk ",e);
			return false;
		}
	}

	private static void writeInstrumentationProperties(File file,
			String fullyQualifiedMainActivity, String packageName, boolean supportWatch,
			String applicationVersion, String labelName, String apkFileName) throws IOException {
		// Properties rejects null values, so a null applicationVersion or labelName throws here.
		// "version" is always "2", whatever the version suffix.
		Properties properties = new Properties();
		properties.setProperty("mainActivity", fullyQualifiedMainActivity);
		properties.setProperty("packageName", packageName);
		properties.setProperty("isWatchSupport", supportWatch ? "true" : "false");
		properties.setProperty("type", "android");
		properties.setProperty("labelName", labelName);
		properties.setProperty("file.name", apkFileName);
		properties.setProperty("version", "2");
		properties.setProperty("applicationVersion", applicationVersion);
		// Creates the folder if it is missing before writing; store still writes a timestamp line
		// even though the comment argument is null.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		properties.store(writer, null);
		writer.close();
	}


}
