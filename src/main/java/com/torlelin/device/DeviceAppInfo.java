package com.torlelin.device;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.regex.Pattern;

/**
 * Mutable holder for the foreground app's state. Fields start null or false, and sessionIndex
 * starts at -1.
 */
public class DeviceAppInfo
{
	private boolean keyboardOpen = false;
	private String activityName = null;
	private String processName = null;
	private String ID = null;
	private Rectangle bounds = null;
	private Dimension size = null; 
	private int sessionIndex = -1;
	private String model = null;
	private String osVersion = null;
	private String buildId = null;
	
	/**
	 * Returns the last dot-separated part, so "com.a/.Main" gives "Main". Without a dot it returns
	 * null. A null activity name throws here, unlike getPackageName.
	 */
	public String getShortActivityName()
	{
	    if (!getActivityName().contains("."))
	    {
	        return null;
	    }
		String[] activity = getActivityName().split(Pattern.quote("."));
		return activity[activity.length-1];
	}
	
	/**
	 * Returns the text before the first "/", so "com.a/.Main" gives "com.a". Without a slash it
	 * returns the whole name, and null stays null.
	 */
	public String getPackageName()
	{
	    if (getActivityName() != null && getActivityName().contains("/"))
	    {
	        String[] activity = getActivityName().split(Pattern.quote("/"));
	        return activity[0];
	    }
	    else
	    {
	        return getActivityName();
	    }
	}

	public boolean isKeyboardOpen() {
		return keyboardOpen;
	}

	public void setKeyboardOpen(boolean keyboardOpen) {
		this.keyboardOpen = keyboardOpen;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getID() {
		return ID;
	}

	public void setID(String processId) {
		ID = processId;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public Dimension getSize() {
		return size;
	}

	public void setSize(Dimension size) {
		this.size = size;
	}

	public int getSessionIndex() {
		return sessionIndex;
	}

	public void setSessionIndex(int sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getBuildId() {
		return buildId;
	}

	public void setBuildId(String buildId) {
		this.buildId = buildId;
	}
	
	
}
