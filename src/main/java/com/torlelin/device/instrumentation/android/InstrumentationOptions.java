package com.torlelin.device.instrumentation.android;

import lombok.Getter;
import lombok.Setter;

/**
 * The options of an instrumentation run, set by the caller or parsed from the command line.
 */
@Getter
@Setter
public class InstrumentationOptions {
	private String keystoreFile;
	private String keystorePassword;
	private String keyPassword;
	private String alias;
	private String appApk;
	private String outApk;
	private String bundleFile;
	private boolean defaultKeystore;
	private boolean camera;
	private boolean fingerprint;
	private boolean smartFingerprint;
	private boolean service;
	private boolean disableSecurityMode;
	private boolean debug;

	public void setKeyAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Reads the options of the instrument command's usage; an unknown option or one without its
	 * value is an IllegalArgumentException.
	 */
	public void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			switch (arg) {
			case "-defaultKeystore": defaultKeystore = true; continue;
			case "-camera": camera = true; continue;
			case "-disableSecurityMode": disableSecurityMode = true; continue;
			case "-debug": debug = true; continue;
			}
			if (i + 1 >= args.length) {
				throw new IllegalArgumentException("Missing value of " + arg);
			}
			String value = args[++i];
			switch (arg) {
			case "-keystore": keystoreFile = value; break;
			case "-storepass": keystorePassword = value; break;
			case "-keypass": keyPassword = value; break;
			case "-alias": alias = value; break;
			case "-appApk": appApk = value; break;
			case "-outApk": outApk = value; break;
			case "-bundleFile": bundleFile = value; break;
			default: throw new IllegalArgumentException("Unknown option " + arg);
			}
		}
	}
}
