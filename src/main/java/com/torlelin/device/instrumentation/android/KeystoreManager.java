/*
 * Holds the signing keystore used for re-signing as a lazily created singleton. The constructor
 * loads the path, passwords and alias from the Settings keys "keystore", "storepass", "keypass"
 * and "alias", and falls back to a built-in default in the work folder when any of them is
 * missing. Passwords are kept plain in memory and encrypted in Settings. configureKeystore
 * verifies and saves new values, while useDefaultKeystore switches back and clears the saved
 * passwords.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.config.Settings;
import com.torlelin.utils.EncryptUtils;

import java.io.File;

import org.apache.log4j.Logger;

public class KeystoreManager {

	private static Logger _log = Logger.getLogger(KeystoreManager.class);

	/* Caution: not a constant at all ! */
	public static final String DEFAULT_KEYSTORE_PATH = InstrumentationUtils.getWorkFolder().getAbsolutePath() + File.separator + "local.keystore";
	private static final String DEFAULT_STORE_PASSWORD = "android";
	private static final String DEFAULT_KEY_ALIAS = "androiddebugkey";
	private static final String DEFAULT_KEY_PASSWORD = "android";

	KeystoreSettings keystoreConfig = null;

	/**
	 * Loads without verification; after construction keystoreConfig is never null, so the getters
	 * need no check.
	 */
	KeystoreManager(){
		if(!loadKeystoreConfig(false)){
			useDefaultKeystore();
		}
	}

	/**
	 * Returns false as soon as any of the four settings is missing, leaving keystoreConfig as it
	 * was. Verification, when asked for, runs before the new values are stored.
	 */
	public boolean loadKeystoreConfig(boolean isVerified){
		String keystorePath = Settings.getInstance().getProperty("keystore");
		if(keystorePath == null){
			return false;
		}

		String storePass = Settings.getInstance().getProperty("storepass");
		if(storePass == null){
			return false;
		}
		String keyPassword = Settings.getInstance().getProperty("keypass");
		if(keyPassword == null){
			return false;
		}
		String keyAlias = Settings.getInstance().getProperty("alias");
		if(keyAlias == null){
			return false;
		}

		//decrypt if needed
		try{
			// A stored value that cannot be decrypted, or that decrypts to an empty string, is
			// used as is, so plain-text passwords in Settings still work.
			String tempStorePass = EncryptUtils.decrypt(storePass, "<ENCRYPTION_KEY>");
			if(!tempStorePass.isEmpty()){
				storePass = tempStorePass;
			}
		}catch(Exception e){
			_log.debug("Unable to decrypt keystore password " + e.getMessage());
		}
		try{
			String tempKeyPassword = EncryptUtils.decrypt(keyPassword, "<ENCRYPTION_KEY>");
			if(!tempKeyPassword.isEmpty()){
				keyPassword = tempKeyPassword;
			}
		}catch(Exception e){
			_log.debug("Unable to decrypt key password: " + e.getMessage());
		}

		if(isVerified){
			ApkSigner.verifyKeystore(keystorePath, storePass, keyAlias, keyPassword);
		}

		keystoreConfig = new KeystoreSettings(keystorePath, storePass, keyAlias, keyPassword);
		return true;
	}

	/**
	 * Stores the passwords encrypted; keystoreConfig keeps the plain values. If encryption fails,
	 * the plain value is stored.
	 */
	private void saveToAppProperties(){
		Settings.getInstance().setProperty("keystore", getKeystoreFile());
		Settings.getInstance().setProperty("alias", getKeyAlias());

		String storePass = getKeystorePassword();
		try{
			storePass = EncryptUtils.encrypt(storePass, "<ENCRYPTION_KEY>");
		}catch(Exception e){
			_log.warn("Encrypting error", e);
		}
		Settings.getInstance().setProperty("storepass", storePass);

		String keyPassword = getKeyPassword();
		try{
			keyPassword = EncryptUtils.encrypt(keyPassword, "<ENCRYPTION_KEY>");
		}catch(Exception e){
			_log.warn("Encrypting error", e);
		}
		Settings.getInstance().setProperty("keypass", keyPassword);
	}

	/**
	 * Leaves the keystore path and alias settings in place.
	 */
	private void clearSavedPasswords(){
		Settings.getInstance().setProperty("storepass", null);
		Settings.getInstance().setProperty("keypass", null);
	}

	/**
	 * Created on the first getInstance call.
	 */
	private static KeystoreManager instance = null;

	public static KeystoreManager getInstance(){
		if(instance == null){
			instance = new KeystoreManager();
		}
		return instance;
	}


	/**
	 * Does not write the default values to Settings; it only clears the saved passwords.
	 */
	public void useDefaultKeystore(){
		keystoreConfig = new KeystoreSettings(DEFAULT_KEYSTORE_PATH, DEFAULT_STORE_PASSWORD, DEFAULT_KEY_ALIAS, DEFAULT_KEY_PASSWORD);
		clearSavedPasswords();
	}


	/**
	 * Verification happens before the in-memory config changes and before anything is saved.
	 */
	public void configureKeystore(String keystorePath, String storePass, String keyAlias, String keyPassword){

		_log.info("Configuring a customized keystore : " + keystorePath);

		ApkSigner.verifyKeystore(keystorePath, storePass, keyAlias, keyPassword);

		keystoreConfig = new KeystoreSettings(keystorePath, storePass, keyAlias, keyPassword);

		saveToAppProperties();
	}


	public String getKeystoreFile(){

		return keystoreConfig.getKeystoreFile();
	}

	public String getKeystorePassword(){

		return keystoreConfig.getKeystorePassword();
	}

	public String getKeyAlias(){

		return keystoreConfig.getKeyAlias();
	}

	public String getKeyPassword(){

		return keystoreConfig.getKeyPassword();
	}
}
