/*
 * Holds one keystore configuration: file path, store password, alias and key password; the path
 * and alias are fixed at construction, while the two passwords can be replaced.
 */
package com.torlelin.device.instrumentation.android;

public class KeystoreSettings {

	private String keystoreFile;
	private String keystorePassword;
	private String keyAlias;
	private String keyPassword;

	/**
	 * Argument order is file, store password, alias, key password, which differs from resignApk's
	 * order of store password, key password, alias.
	 */
	public KeystoreSettings(String keystoreFile, String keystorePassword, String keyAlias, String keyPassword){
		this.keystoreFile = keystoreFile;
		this.keystorePassword = keystorePassword;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
	}

	public String getKeystoreFile(){
		return keystoreFile;
	}

	public String getKeystorePassword(){
		return keystorePassword;
	}

	public String getKeyAlias(){
		return keyAlias;
	}

	public String getKeyPassword(){
		return keyPassword;
	}

	public void setKeystorePassword(String keystorePassword){
		this.keystorePassword = keystorePassword;
	}

	public void setKeyPassword(String keyPassword){
		this.keyPassword = keyPassword;
	}
}
