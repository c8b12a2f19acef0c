/*
 * Loads an iOS provisioning profile by cutting the XML property list out of the profile bytes and
 * reading its name, bundle id, team, devices, certificates, entitlements and expiry into fields.
 * The settings-based constructor also reads a PKCS#12 signing key and its password from a
 * "keyPath;password[;profilePath]" settings value. It then lowers the expiry to the earliest key
 * certificate date. save and remove write or clear that settings entry, keyed by the number in a
 * "profN" parent directory. buildSignedApp makes a re-signed .ipa per output path, one thread at a
 * time per path, through a static lock map pruned past 100 entries.
 */
package com.torlelin.device.ios.profile;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.torlelin.config.Settings;
import com.torlelin.device.DevicePaths;
import com.torlelin.device.instrumentation.ios.DeveloperProfileLogic;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.DeploymentMode;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.ExecutionContext;
import com.torlelin.utils.Holder;
import com.torlelin.utils.SessionFiles;
import com.torlelin.utils.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ProvisionProfileInfo {

    private static Logger _log = Logger.getLogger(ProvisionProfileInfo.class);

    private String name;

    /**
     * One entry per DeveloperCertificates item, in profile order; package-visible and shared, not
     * copied, by the copy constructor.
     */
    List<DeveloperCertificate> certificates;

    private String appId;

    /**
     * Holds the entitlements' application-identifier, e.g. "ABCDE12345.*" for a wildcard profile;
     * isWildcard, matchesAnyWildcard and the development checks all test this value.
     */
    private String bundleId; // App Id

    private boolean development;

    /**
     * Effective expiry: starts as the profile's ExpirationDate and may be lowered by
     * readCertificateDates; isExpired, getDaysUntilExpiration, equals and getType all use it.
     */
    private Date expirationDate;

    /**
     * NotAfter of the last X.509 certificate enumerated from the key store; set only by the
     * settings constructor, else null.
     */
    private Date certificateExpiration;

    /**
     * The profile's own ExpirationDate, never lowered, so getType can tell which source
     * expirationDate came from.
     */
    private Date provisionExpiration;

    private String sourceName;

    private Collection<String> provisionedDevices;

    /**
     * Key file, profile file and password are filled by the settings constructor or setters; the
     * File constructor sets only provisionFile.
     */
    private File signingKeyFile = null;

    private File provisionFile = null;

    private String password = null;

    /**
     * Long.MAX_VALUE makes the cache test in buildSignedApp fail, so instances without a settings
     * ".time" value or file date always rebuild the signed app.
     */
    private long fileTimestamp = Long.MAX_VALUE;

    private String entitlements = null;

    private String teamId;

    /**
     * The profile's UUID entry; used as the per-profile directory name under the profiles
     * directory.
     */
    private String udid; // profile UUID

    /**
     * ApplicationIdentifierPrefix entries; holds nothing until init parses a profile.
     */
    private Holder<List<String>> idPrefixes = new Holder<>();

    /**
     * Static so every instance building to the same output path shares one lock; keyed by the
     * absolute .ipa path.
     */
    private static volatile ConcurrentMap<String, FileLock> fileLocks = new ConcurrentHashMap<String, FileLock>();
    /**
     * Size above which getFileLock prunes old, idle locks.
     */
    private static final int MAX_LOCKS = 100;
    private static final int LOCK_TIMEOUT_MILLIS = 10 * 60 * 1000; // 10 minutes


    /**
     * Construct info from names in configuration file
     *
     * @param profileId Profile id
     */
    @SneakyThrows
    public ProvisionProfileInfo(int profileId) {
        // Profile id -1 reads the base key; e.g. id 3 reads "ios.debug.instrumentation.prop.3".
        String key = "ios.debug.instrumentation.prop";

        if (profileId != -1) {
            key = key + '.' + profileId;
        }

        String value = Settings.getInstance().get(key);

        // Expected form "keyPath;password;profilePath"; a value with no ';' cannot hold both key
        // path and password.
        if (value == null || !value.contains(";")) {
            throw new IllegalStateException("Could not find proper value for " + "ios.debug.instrumentation.prop" + '.');
        }

        final String[] splitter = value.split(";");

        final String signingKeyPath = splitter[0];

        this.signingKeyFile = new File(signingKeyPath);

        if (!signingKeyFile.exists()) {
            throw new RuntimeException("Signing key (p12) was not found at path: " + signingKeyPath);
        }

        // The stored password may be in the "ENCRYPT:" form written by save; encryptConvert below
        // turns it back into plain text before the key store is opened.
        this.password = splitter[1];

        // The profile path is the optional third field.
        if (splitter.length > 2) {
            this.provisionFile = new File(splitter[2]);
        }

        this.password = encryptConvert(password);

        //TODO provision can be null
        final InputStream provInputStream = new FileInputStream(provisionFile);
        try {
            init(provInputStream);
        } finally {
            provInputStream.close();
        }

        // Must follow init, because it compares certificate dates against the expirationDate that
        // init reads from the profile.
        readCertificateDates();

        // ".time" is written by save; a value that does not parse leaves fileTimestamp at
        // Long.MAX_VALUE.
        final String timeValue = Settings.getInstance().get(key + ".time");
        if (timeValue != null) {
            try {
                this.fileTimestamp = Long.parseLong(timeValue);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copy constructor - intentionally shallow.
     *
     * @param source source of properties
     */
    public ProvisionProfileInfo(ProvisionProfileInfo source) {
        // Signing key, profile file, password, fileTimestamp and both source expiry fields are not
        // copied, so a copy reports getProfileId 0, getType UNKNOWN and always rebuilds in
        // buildSignedApp.
        name = source.name;
        certificates = source.certificates;
        appId = source.appId;
        bundleId = source.bundleId;
        sourceName = source.sourceName;
        development = source.development;
        expirationDate = source.expirationDate;
        // This is a read-only view, not a copy, so later changes to the source's device collection
        // show through. A list gets a list view, which equals the source's list.
        provisionedDevices = source.provisionedDevices instanceof List
                ? Collections.unmodifiableList((List<String>) source.provisionedDevices)
                : Collections.unmodifiableCollection(source.provisionedDevices);
        entitlements = source.entitlements;
        teamId = source.teamId;
        udid = source.udid;

        // The copy holds the same prefix list object as the source.
        idPrefixes.set(source.idPrefixes.get());
    }

    /**
     * sourceName labels where the bytes came from; the stream is read to its end by init but not
     * closed here, and no key or password is set.
     */
    public ProvisionProfileInfo(String profileName, InputStream inputStream) {
        this.sourceName = profileName;

        init(inputStream);
    }

    @SneakyThrows
    public ProvisionProfileInfo(File provisionFile) {
        // fileTimestamp is the profile file's modification time, so a signed app older than the
        // profile file is rebuilt.
        this.provisionFile = provisionFile;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(provisionFile);
            init(inputStream);

            fileTimestamp = provisionFile.lastModified();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * True when bundleId is exactly a team or prefix id followed by ".*", e.g. team "ABCDE12345"
     * and bundleId "ABCDE12345.*"; "ABCDE12345.com.*" does not match.
     */
    public boolean matchesAnyWildcard() {
        List<String> ids = new ArrayList<>();
        ids.add(this.teamId);
        ids.addAll(this.idPrefixes.get());

        long count = ids
                .stream()
                .filter((id) -> bundleId.equals(id + ".*"))
                .count();

        return count > 0;
    }

    /**
     * Any '*' anywhere in the bundle id counts, unlike the exact suffix test in
     * matchesAnyWildcard.
     */
    public boolean isWildcard() {
        return bundleId.contains("*");
    }

    /**
     * Writes the same "keyPath;ENCRYPT:...;profilePath" form the settings constructor reads; the
     * "\0" prefix is the marker encryptConvert checks after decrypting.
     */
    public void save() {
        String value = "" + signingKeyFile.getAbsolutePath() + ";ENCRYPT:" +
                EncryptUtils.encrypt("\0" + this.password, "ENCRYPTION_KEY_PLACEHOLDER") +
                ((provisionFile != null) ? (';' + provisionFile.getAbsolutePath()) : "");

        // A key outside a "profN" directory gives id 0, so the entry is saved under the ".0" key.
        int profId = getProfileId();
        String key = "ios.debug.instrumentation.prop" + '.' + profId;

        Settings.getInstance().set(key, value);
        // The save time becomes fileTimestamp on the next settings load, so signed apps built
        // before the save are rebuilt.
        Settings.getInstance().set(key + ".time", String.valueOf(System.currentTimeMillis()));
    }

    public File getProfileFile() {
        return getProfileFile(null);
    }

    /**
     * Cloud mode uses the signing key's directory, other modes the profiles directory plus the
     * UUID; with multiple sessions the base is further resolved per session number, which may be
     * null.
     */
    public File getProfileFile(Long sessionNumber) {
        File basePath;
        if (DeploymentMode.isCloud()) {
            basePath = signingKeyFile.getParentFile();
        } else {
            basePath = new File(DevicePaths.getProfilesDirectory(), getUdid());
        }

        if (Settings.isMultiSession()) {
            basePath = SessionFiles.resolve(basePath, sessionNumber);
        }

        return basePath;
    }

    /**
     * Clears the settings entry for this profile id; only in cloud mode are the key, the profile
     * file and the profile file's whole directory deleted.
     */
    @SneakyThrows
    public void remove() {
        int profId = getProfileId();
        final String key = "ios.debug.instrumentation.prop" + '.' + profId;
        Settings.getInstance().set(key, null);

        if (DeploymentMode.isCloud()) {
            if (signingKeyFile.exists())
                signingKeyFile.delete();

            if (provisionFile.exists())
                provisionFile.delete();

            FileUtils.deleteDirectory(provisionFile.getParentFile());
        }
    }

    /**
     * Parses the number from a "profN" parent directory of the key file, e.g. "prof12" gives 12;
     * any other name or no key file gives 0.
     */
    public int getProfileId() {
        int profId = 0;
        if (signingKeyFile != null) {
            final String parentDir = signingKeyFile.getParentFile().getName();
            if (Pattern.matches("prof\\d+", parentDir))
                profId = Integer.parseInt(parentDir.substring(4));
        }
        return profId;
    }

    /**
     * Opening the PKCS#12 store with the SunJSSE provider is the password test; any failure here,
     * a missing file included, is reported as a wrong password before the fuller check runs.
     */
    public void validate() {
        try (final InputStream keyStoreInput = new FileInputStream(signingKeyFile)) {
            KeyStore keyStore = KeyStore.getInstance("pkcs12", "SunJSSE");
            keyStore.load(keyStoreInput, this.password.toCharArray());
        } catch (Exception e) {
            throw new RuntimeException("Password is incorrect.");
        }

        DeveloperProfileLogic.validate(signingKeyFile, provisionFile, password);
    }

    /**
     * Prefers the key's "profN" directory; otherwise uses, and creates if absent, the profiles
     * directory entry named by the UUID.
     */
    public File getProfileDirectory() {
        if (signingKeyFile != null && Pattern.matches("prof\\d+", signingKeyFile.getParentFile().getName())) {
            return signingKeyFile.getParentFile();
        }

        File dir = new File(DevicePaths.getProfilesDirectory(), getUdid());
        if (!dir.exists())
            dir.mkdirs();

        return dir;
    }

    /**
     * Checks run in order and the first failure throws: development, then expiry, then a '*' in
     * the bundle id.
     */
    public void assertDevelopmentProfile() {
        if (!development) {
            throw new RuntimeException("The selected provisioning profile is not for development.");
        }
        if (expirationDate.before(new Date())) {
            throw new RuntimeException("The selected provisioning profile has expired.");
        }
        if (!bundleId.contains("*")) {
            throw new RuntimeException("The selected provisioning profile is not a wild card. There should be an asterisk (*) on the App ID.");
        }
    }

    /**
     * Returns false instead of an exception if the profile isn't a valid signing option for iOS development.
     * @return true if the profile is valid for iOS development, false otherwise.
     */
    public boolean isUsableForDevelopment() {
        // Same three checks as assertDevelopmentProfile, in the same order, but each failure is
        // logged with toString and returns false.
        if (!isDevelopment()) {
            _log.info("The selected provisioning profile is not for development: " + toString());
            return false;
        } else if (expirationDate.before(new Date())) {
            _log.info("The selected provisioning profile has expired: " + toString());
            return false;
        } else if (!isWildcard()) {
            _log.info("The selected provisioning profile is not a wild card. There should be an asterisk (*) on the App ID: " + toString());
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Only the first 25 characters of the first certificate's text are shown.
        return "ProvisionProfileInfo{" +
                "name='" + name + '\'' +
                ", team='" + teamId + '\'' +
                ", UDID='" + udid + '\'' +
                ", certificates='" + certificates.get(0).toString().substring(0, 25) + "...\"" +
                ", appId='" + appId + '\'' +
                ", bundleId='" + bundleId + '\'' +
                ", filename='" + (provisionFile != null ? provisionFile.getName() : name) + '\'' +
                ", dev='" + development + '\'' +
                '}';
    }

    /**
     * Tab-separated row: UUID, padded name, padded bundle id, profile type padded to 12, then days
     * left padded to 5.
     */
    public String toTableRow(int namePadding, int bundleIdPadding) {
        StringBuilder builder = new StringBuilder();
        builder.append(udid)
                .append("\t")
                .append(TextUtils.pad(name, namePadding))
                .append("\t")
                .append(TextUtils.pad(bundleId, bundleIdPadding))
                .append("\t")
                .append(TextUtils.pad(isDevelopment() ? "Development" : "Distribution", 12))
                .append("\t")
                .append(TextUtils.pad(getDaysUntilExpiration() + "", 5))
                .append("days");
        return builder.toString();
    }

    public long getDaysUntilExpiration() {
        long now = new Date().getTime();
        // Integer division truncates toward zero: 36 hours left gives 1, 12 hours past expiry
        // gives 0, 36 hours past gives -1.
        return (expirationDate.getTime() - now) / (1000 * 60 * 60 * 24);
    }

    @SneakyThrows
    private void init(InputStream mobileProvFileContentInputStream) {
        // The whole stream is read first because the plist is located by byte search.
        byte[] fileBytes = IOUtils.toByteArray(mobileProvFileContentInputStream);

        char[] fileStartBytesArray = "<!DOCTYPE".toCharArray();
        char[] fileEndBytesArray = "</plist>".toCharArray();

        // The plist runs from the first "<!DOCTYPE" to the first "</plist>"; if either marker is
        // missing, init returns with no field set.
        int startOffset = indexOfBytes(fileBytes, fileStartBytesArray);
        int endOffset = indexOfBytes(fileBytes, fileEndBytesArray);

        if (startOffset > -1 && endOffset > -1) {
            // The end marker is included: start 62 and "</plist>" at 4000 give 4000 + 8 - 62 =
            // 3946 bytes.
            int signedLength = endOffset + "</plist>".length() - startOffset;
            byte[] plistInputStream = new byte[signedLength];
            System.arraycopy(fileBytes, startOffset, plistInputStream, 0, plistInputStream.length);
            NSDictionary rootDict = null;
            try {
                rootDict = (NSDictionary) XMLPropertyListParser.parse(plistInputStream);
            } catch (Exception e) {
                throw new InternalException(e, "Unable to load: " + name, InternalException.USER_INPUT_ERROR);
            }

            this.name = String.valueOf(rootDict.objectForKey("Name"));
            this.appId = String.valueOf(rootDict.objectForKey("AppIDName"));

            // Each entry is a data item; its base64 text is what DeveloperCertificate is built
            // from.
            NSArray CertificatesArray = (NSArray) rootDict.objectForKey("DeveloperCertificates");
            List<DeveloperCertificate> crtList = new LinkedList<>();
            for (NSObject certificateData : CertificatesArray.getArray()) {
                final String encodedData = ((NSData) certificateData).getBase64EncodedData();
                crtList.add(new DeveloperCertificate(encodedData));
            }

            // Entitlements must be a dictionary with an application-identifier, which becomes
            // bundleId.
            NSDictionary entitlements = (NSDictionary) rootDict.objectForKey("Entitlements");
            final String appIdName = entitlements.objectForKey("application-identifier").toString();

            // Entitlements XML
            String entitlementsXML = entitlements.toXMLPropertyList();

            // get-task-allow true is what marks a profile as development.
            final boolean development = ((NSNumber) entitlements.objectForKey("get-task-allow")).boolValue();
            final NSDate expirationDate = ((NSDate) rootDict.objectForKey("ExpirationDate"));

            // The provisioning profile's UUID entry is what UDID is used for.
            final NSObject udidObject = rootDict.objectForKey("UUID");

            // Provisioning profile team.
            NSObject teamIdObject = entitlements.objectForKey("com.apple.developer.team-identifier");
            // The team comes from the entitlements when present.
            String teamId = teamIdObject == null ? null : teamIdObject.toString();

            // Provisioning profile identifier prefixes.
            NSObject prefixesObject = rootDict.get("ApplicationIdentifierPrefix");
            List<String> prefixes = new ArrayList<>();
            if (prefixesObject != null && prefixesObject instanceof NSArray) {
                NSArray array = (NSArray) prefixesObject;
                for (int i = 0; i < array.count(); i++) {
                    NSObject prefix = array.objectAtIndex(i);
                    prefixes.add(prefix.toString());
                }
            }

            // Without a team entry the first identifier prefix stands in as team id.
            if (teamId == null && prefixes.size() > 0) {
                teamId = prefixes.get(0);
            }

            // No ProvisionedDevices entry leaves an empty device list.
            NSArray devices = (NSArray) rootDict.objectForKey("ProvisionedDevices");

            LinkedList<String> deviceList = new LinkedList<>();
            if (devices != null) {
                NSObject[] array = devices.getArray();
                for (NSObject obj : array) {
                    deviceList.add(obj.toString());
                }
            }

            // Apart from name and appId set above, fields are assigned only after all parsing has
            // succeeded.
            this.certificates = crtList;
            this.bundleId = appIdName;
            this.development = development;
            // Both fields get the same date here; only expirationDate can be lowered later.
            this.expirationDate = expirationDate.getDate();
            this.provisionExpiration = expirationDate.getDate();
            this.provisionedDevices = deviceList;
            this.entitlements = entitlementsXML;
            this.teamId = teamId;
            this.udid = String.valueOf(udidObject);

            this.idPrefixes.set(prefixes);
        }
    }

    /**
     * Byte-wise search for an ASCII marker. Each char is compared with the signed byte value,
     * which agrees only for characters 0-127. On a full match it returns the offset where the
     * match began, else -1.
     */
    private static int indexOfBytes(byte[] array, char[] target) {
        int start = -1;

        for (int i = 0, j = 0; i < array.length; i++) {
            if (target[j] == array[i]) {
                if (j == 0) {
                    start = i;
                }
                j++;
                if (j == target.length) {
                    return start;
                }
            } else {
                if (j > 0) {
                    // After a partial match fails, i goes back to the match start and the loop's
                    // i++ resumes one past it, so overlaps are retried: "aab" in "aaab" fails at
                    // index 2, restarts at 1 and returns 1.
                    i = start;
                }
                start = -1;
                j = 0;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive comparison of each provisioned device with the given id; null never
     * matches.
     */
    public boolean containsDevice(String udid) {
        if (udid == null) return false;

        for (String device : provisionedDevices) {
            if (device.toLowerCase().equals(udid.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each loop over the result gets a new ProvisionProfileIterator, so the Iterable can be
     * traversed more than once.
     */
    public Iterable<String> certificateFingerprints() {
        return () -> new ProvisionProfileIterator(this);
    }

    public String getAppId() {
        return appId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public boolean isDevelopment() {
        return development;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Collection<String> getProvisionedDevices() {
        return provisionedDevices;
    }

    public boolean isProvisionedDevicesEmpty() {
        return provisionedDevices.isEmpty();
    }

    public String getUdid() {
        return udid;
    }

    public void setProvisionedDevices(Collection<String> provisionedDevices) {
        this.provisionedDevices = provisionedDevices;
    }

    /**
     * Uses the effective expiry, which may be a certificate's date rather than the profile's.
     */
    public boolean isExpired() {
        return expirationDate.before(new Date());
    }

    /**
     * PROVISION is tested first, so it wins when the profile and certificate dates are equal;
     * null, or a date set through the setter that matches neither, gives UNKNOWN.
     */
    public ExpirationType getType() {
        if (expirationDate != null) {
            if (expirationDate.equals(provisionExpiration)) {
                return ExpirationType.PROVISION;
            } else if (expirationDate.equals(certificateExpiration)) {
                return ExpirationType.CERTIFICATE;
            }
        }

        return ExpirationType.UNKNOWN;
    }

    /**
     * Only "ENCRYPT:" values are decrypted, and only a plaintext starting with "\0" is accepted,
     * with that marker removed; otherwise, or if decryption throws, the input is returned
     * unchanged, prefix included.
     */
    private static String encryptConvert(String password) {
        if (password != null && password.startsWith("ENCRYPT:")) {
            try {
                String decrypted = EncryptUtils.decrypt(password.substring("ENCRYPT:".length()), "ENCRYPTION_KEY_PLACEHOLDER");
                if (decrypted.startsWith("\0")) {
                    decrypted = decrypted.substring(1);
                } else {
                    return password;
                }

                return decrypted;
            } catch (Exception e) {
                _log.error("Failed to process encrypted password", e);
            }
        }

        return password;
    }

    /**
     * Re-signs a fixed .ipa found relative to the working directory, without forcing a rebuild.
     */
    public File getInstrumentedApp() {
        return getBundledApp(new File("./bin/native/Paltiel.ipa"), ProfileConstants.INSTRUMENTED_APP_NAME);
    }

    public File getBundledApp(File originalApp, String targetFileName) {
        return buildSignedApp(originalApp, targetFileName, false);
    }

    public File buildSignedApp(File originalApp, String targetFileName, boolean force) {
        // Output is "<targetFileName>.1.ipa" in the profile directory; its absolute path keys the
        // shared lock, so concurrent builds of one output wait for each other.
        final File retVal = new File(getProfileDirectory(), targetFileName + ".1.ipa");
        final String lockKey = retVal.getAbsolutePath();
        ReentrantLock lock = getFileLock(lockKey).getLock();
        _log.info("getBundeledAppForInstall - perform lock for key: " + lockKey);
        lock.lock();
        _log.info("getBundeledAppForInstall - acquired lock for key: " + lockKey);
        try {
            // Reuse needs the output to be newer than both the source app and fileTimestamp:
            // output at 200, source at 100, timestamp 150 reuses; a timestamp of Long.MAX_VALUE
            // never does.
            if (!force && retVal.exists() && retVal.lastModified() > originalApp.lastModified()
                    && retVal.lastModified() > fileTimestamp) {
                return retVal;
            } else {
                retVal.delete();
            }

            // now sign the application
            File defEntitlement = new File("./bin/native/debug-ent.xml");
            IosInstrumentation instrumentation = null;
            String uuid = null;
            File signingIdentityFile = null;
            // The stale output is already deleted when a non-development profile throws here; the
            // outer finally still releases the lock.
            if (!this.isDevelopment()) {
                throw new RuntimeException("iOS code signing is not configured with developer provisioning profile.");
            }
            try {
                // The uuid and signing identity file are passed as null.
                instrumentation = new IosInstrumentation(originalApp, retVal.getParentFile(), uuid, signingIdentityFile, ExecutionContext.current());
                instrumentation.setEntitlementsFile(defEntitlement);
                instrumentation.setOutputFile(retVal);
                instrumentation.setProvisionProfile(this);
                instrumentation.instrument();
            } catch (Exception e) {
                throw new InternalException(e, "Unable to sign " + originalApp, InternalException.INTERNAL_ERROR);
            } finally {
                if (null != instrumentation) {
                    // Runs on success and failure alike.
                    instrumentation.cleanUp();
                }
            }
            // Permissions are set only after instrument returns without error.
            ProfileFileUtils.setPermissions(retVal.getAbsolutePath(), null);
        } finally {
            lock.unlock();
            _log.info("getBundeledAppForInstall - released lock for key: " + lockKey);
        }

        return retVal;
    }

    private FileLock getFileLock(String key) {
        // putIfAbsent makes every caller for one key get the same FileLock; a newly made one is
        // dropped when a lock already exists.
        FileLock value = new FileLock(this);
        FileLock previousValue = fileLocks.putIfAbsent(key, value);
        _log.info("getBundeledAppForInstall - previous value: " + previousValue);
        _log.info("Size of file locks map: " + fileLocks.size());
        // Pruning runs only once the map holds more than MAX_LOCKS entries.
        if (fileLocks.size() > MAX_LOCKS) {
            _log.info("Maximum of: " + MAX_LOCKS + " was reached. Will remove old locks");
            removeExpiredLocks();
        }
        return previousValue == null ? value : previousValue;
    }

    /**
     * Iterating the ConcurrentHashMap key set while other threads insert is allowed. Only entries
     * older than LOCK_TIMEOUT_MILLIS and neither held nor awaited are evicted, so the map can stay
     * above MAX_LOCKS.
     */
    private void removeExpiredLocks() {
        Iterator<String> it = fileLocks.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Another thread may have removed the key since the iterator returned it.
            FileLock value = fileLocks.get(key);
            if (value == null) {
                continue;
            }
            long lockAge = System.currentTimeMillis() - value.getTimestamp();
            _log.info("Lock age in millis: " + lockAge);
            if (lockAge > LOCK_TIMEOUT_MILLIS) {
                // A held or awaited lock is kept, so threads still using it and later callers keep
                // sharing one lock object for that path.
                if (value.getLock().isLocked() || value.getLock().hasQueuedThreads()) {
                    _log.warn("Old locked lock was detected. Lock age in milliseconds: " + lockAge);
                    continue;
                }
                _log.info("Remove lock. Lock age in millis: " + lockAge + " Maximum lock age in millis: " + LOCK_TIMEOUT_MILLIS);
                it.remove();
            }
        }
    }

    public File getSigningKeyFile() {
        return signingKeyFile;
    }

    public void setSigningKeyFile(File signingKeyFile) {
        this.signingKeyFile = signingKeyFile;
    }

    /**
     * Opens the key store with the decoded password and scans every alias; each X.509 NotAfter
     * overwrites certificateExpiration and lowers expirationDate when earlier. With a profile 300
     * days from expiry and a certificate 200 days away, expirationDate becomes the certificate's
     * date and getType returns CERTIFICATE. Any failure becomes "Could not parse key file".
     */
    private void readCertificateDates() {
        InputStream keyStoreInput = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStoreInput = new FileInputStream(signingKeyFile);
            keyStore.load(keyStoreInput, password.toCharArray());

            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Certificate = (X509Certificate) cert;
                    Date certExpDate = x509Certificate.getNotAfter();
                    this.certificateExpiration = certExpDate;
                    if (certExpDate.before(expirationDate)) {
                        expirationDate = certExpDate;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse key file", e);
        } finally {
            IOUtils.closeQuietly(keyStoreInput);
        }
    }

    public File getProvisionFile() {
        return provisionFile;
    }

    public void setProvisionFile(File provisionFile) {
        this.provisionFile = provisionFile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ProvisionProfileInfo)) {
            return false;
        }

        ProvisionProfileInfo other = (ProvisionProfileInfo) obj;
        // Equality uses expiry, bundle id, development flag and device list only; name, UUID and
        // team are ignored, and a null expiry or bundle id never compares equal.
        if ((expirationDate != null && expirationDate.equals(other.getExpirationDate())) && (bundleId != null && bundleId.equals(other.getBundleId())) && development == other.isDevelopment() && provisionedDevices.equals(other.provisionedDevices)) {
            return true;
        }

        return false;
    }

    public String getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(String entitlements) {
        this.entitlements = entitlements;
    }

    public String getTeamId() {
        return teamId;
    }

    public List<String> getIdPrefixes() {
        return idPrefixes.get();
    }

}
