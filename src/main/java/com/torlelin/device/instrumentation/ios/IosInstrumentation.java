package com.torlelin.device.instrumentation.ios;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;

public class IosInstrumentation {

	/** The CFBundleIdentifier in the Info.plist of an .ipa's application (Payload/*.app/Info.plist). */
	public static String getBundleId(File ipa) {
		try (ZipFile zip = new ZipFile(ipa)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				if (entry.getName().matches("Payload/[^/]+\\.app/Info\\.plist")) {
					NSDictionary plist = (NSDictionary) PropertyListParser.parse(zip.getInputStream(entry));
					return plist.objectForKey("CFBundleIdentifier").toString();
				}
			}
			throw new IOException("No Payload/*.app/Info.plist");
		} catch (Exception e) {
			throw new InternalException(e, "Could not read the bundle id of " + ipa + ": " + e.getMessage(),
					InternalException.USER_INPUT_ERROR);
		}
	}
}
