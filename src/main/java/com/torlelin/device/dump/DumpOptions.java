package com.torlelin.device.dump;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What a caller asks of a screen dump: named options (sent as they are), whether the XC element type
 * is included (null: the device decides) and the attributes of interest. Made with {@link DumpBuilder}.
 */
public class DumpOptions {

	private final Map<String, String> options;
	private final Boolean includeXCElementType;
	private final String[] interestingAttributes;

	DumpOptions(Map<String, String> options, Boolean includeXCElementType, String[] interestingAttributes) {
		this.options = new LinkedHashMap<>(options);
		this.includeXCElementType = includeXCElementType;
		this.interestingAttributes = interestingAttributes;
	}

	/** No options: the device's defaults. */
	public static DumpOptions getDefaultInstance() {
		return new DumpBuilder().build();
	}

	/** A builder that starts from these options. */
	public DumpBuilder builderFromDumpOptions() {
		return new DumpBuilder(options, includeXCElementType, interestingAttributes);
	}

	public JSONObject getOptionAsJson() {
		return new JSONObject(options);
	}

	public Boolean isIncludeXCElementType() {
		return includeXCElementType;
	}

	public String[] getInterestingAttributes() {
		return interestingAttributes;
	}

	/** True when the visibility attribute is among the attributes of interest. */
	public boolean containsIsVisible() {
		return interestingAttributes != null && Arrays.asList(interestingAttributes).contains("isVisible");
	}

	/**
	 * All of it as one JSON object: the options, then "xcelement.type.include" and "dump.attributes"
	 * when set.
	 */
	public String getAsJson() {
		JSONObject json = getOptionAsJson();
		if (includeXCElementType != null) {
			json.put("xcelement.type.include", includeXCElementType);
		}
		if (interestingAttributes != null) {
			json.put("dump.attributes", interestingAttributes);
		}
		return json.toString();
	}
}
