package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.LauncherProcess;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.remote.RemoteAgentConnection;
import com.torlelin.utils.ProcessOutputReceiver;
import com.torlelin.utils.ProcessOutputReceivers;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Runs adb commands for one device through a remote agent connection, prefixing "-s <serial>".
 * Push and pull are sent to the AndroidDevice instead of the remote shell.
 */
public class RemoteAdbShell implements AdbExecutor {
	
	private static Logger _log = Logger.getLogger(RemoteAdbShell.class);

	private final AndroidDevice adbDevice;
	private String serialNumber;
	private String connectionId;

	public RemoteAdbShell(String serialNumber, String connectionId, AndroidDevice adbDevice) {
		super();
		this.serialNumber = serialNumber;
		this.connectionId = connectionId;
		this.adbDevice = adbDevice;
	}

	@Override
	public String execute(long timeout, ProcessOutputReceiver processOutputReceiver,
			String... params) {
		// With no open connection it logs and returns null rather than throwing.
		RemoteAgentConnection connection = RemoteAgentConnections.getInstance().getConnection(connectionId);
		if (connection == null) {
			_log.error("no connection open to " + serialNumber);
			return null;
		}
		AgentManagementService client = connection.getManagementService();
		params = prependSerialArgs(params);
		// After prefixing, index 2 is the adb subcommand: {"push","a/b.apk","/sdcard"} becomes
		// {"-s",serial,"push","a/b.apk","/sdcard"}. Push and pull return ""; a failed transfer
		// throws InternalException.
		if (handleFilePushPull(params)){			
			return "";
		}
		return client.runAdbShell(timeout, params);
	}

	private boolean handleFilePushPull(String[] params) {
		if (params.length > 4 && params[2].equals("push")) {
			try {
				// The local file's name is appended: "/tmp/x.apk" to "/sdcard" gives "/sdcard/x.apk".
				adbDevice.pushFile(params[3], params[4] + "/" + new File(params[3]).getName());
			} catch (Exception e) {
				_log.error("Failed to push file " + params[3], e);
				throw new InternalException(e, "Failed to push file " + params[3], InternalException.DEVICE_INTERACTION);
			}
			return true;
		}
		else if (params.length > 4 && params[2].equals("pull")) {
			try {
				adbDevice.pullFile(params[3], params[4]);
			} catch (Exception e) {
				_log.error("Failed to pull file " + params[4], e);
				throw new InternalException(e, "Failed to pull file " + params[4], InternalException.DEVICE_INTERACTION);
			}
			return true;
		}		
		return false;
	}

	private String[] prependSerialArgs(String[] params) {
	      if (params != null)
	      {
	          StringBuffer b = new StringBuffer();
	          for (String s : params)
	          {
	              b.append(s);                
	              b.append(" ");
	          }
	          _log.info("execute: " + b.toString());

	      }
		String[] newParams = new String[params.length + 2];
		System.arraycopy(params, 0, newParams, 2, params.length);
		newParams[0] = "-s";
		newParams[1] = serialNumber;
		return newParams;
	}

	@Override
	public String execute(String... params) {
		return execute(10000L, params);      
	}

	@Override
	public String execute(long timeout, String... params) {
    	return execute(timeout, ProcessOutputReceivers.createDefault(),params);      
	}

	@Override
	public LauncherProcess startShellRunner(int numberToKeep,
			String... parameters) {	
		// Not supported over a remote connection; this always throws.
		throw new InternalException(null, "should not start shell runner via remote service", InternalException.INTERNAL_ERROR);
	}

}
