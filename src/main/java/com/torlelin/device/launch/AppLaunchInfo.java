/*
 * Holds the parameters for launching an app. The constructor throws InternalException when
 * bundleId or deviceId is null or blank, and only then are the fields assigned. launchMode and
 * port are not checked and may be null.
 */
package com.torlelin.device.launch;

import com.torlelin.image.agent.InternalException;

/**
 * <p>
 * AppLaunchInfo is an immutable object which holds the specific information required for launching an app
 */
public class AppLaunchInfo {
	public final String bundleId;
	public final String deviceId;
	public final LaunchMode launchMode;
	public final Integer port;
	
	public AppLaunchInfo(String bundleId, String deviceId, LaunchMode launchMode, Integer port) {
		super();
		validate(bundleId, "bundleId");
		validate(deviceId, "deviceId");
		this.bundleId=bundleId;
		this.deviceId=deviceId;
		this.launchMode = launchMode;
		this.port = port;
	}
	
	private void validate(String s, String name){
		if(s==null) throw new InternalException(null, name + " is null", InternalException.INTERNAL_ERROR);
		if(s.trim().isEmpty()) throw new InternalException(null, name + " is empty", InternalException.INTERNAL_ERROR);
	}
}
