/*
 * Thread that runs the UIAutomator launch command through adb and records in the public failed
 * flag whether the launch went wrong. In foreground mode it starts a process with adb.launch,
 * reads its result and marks failure if the output contains "NullPointerException". In background
 * mode it runs the command, checks whether the package process is running and runs the command
 * once more if it is not. terminate interrupts the thread in background mode and otherwise
 * destroys the launched process; process is only set inside run, so in foreground mode an earlier
 * terminate does nothing.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UiAutomatorLauncher extends Thread {
	private static final String NULL_POINTER_EXCEPTION = "NullPointerException";
	private static Logger _log = Logger.getLogger(UiAutomatorLauncher.class);
	private static long LAUNCH_TIMEOUT = 50000;
	private final String packageName;
	private final AdbExecutor adb;
	private final boolean inBackground;
	private ArrayList<String> command;
	
	public boolean failed = false;
	private final DeviceInfo deviceInfo;
	private LauncherProcess process;
	
	public UiAutomatorLauncher(AdbExecutor adb, ArrayList<String> command, DeviceInfo deviceInfo, String packageName, boolean inBackground) {
		this.command = command;
		this.adb = adb;
		this.deviceInfo = deviceInfo;
		this.packageName = packageName;
		this.inBackground = inBackground;
	}
	
	public void terminate(){
		if(inBackground){
			this.interrupt();
		}else{
			if(process != null){
				_log.debug("terminating uiautomator launcher");
				process.process.destroy();
			}
		}
	}
	
	@Override
	public void run() {
		try{
			StringBuffer sb = new StringBuffer();
			for (String e : command) {
				sb.append(e);
				sb.append(" ");
			}
			_log.info("Execute: " + sb.toString());
			_log.info("uiautomatorDebug: try to run uiautomator adb command" + command);
			if(inBackground){
				runInBackground();
				return;
			}
			process = adb.launch(0, command.toArray(new String[0]));
			if(process != null && process.result != null){
				String result = process.result.get();
				if(result != null && result.contains(NULL_POINTER_EXCEPTION)){
					_log.error("Failed to run uiautomator: ");
					_log.error(result);
					failed = true;
				}
				_log.trace("Result of running uiautomator: " + result);
			}
		}catch(InternalException e){
			// A stop requested by the user is not counted as a failure.
			if(!e.getCauseId().equals(InternalException.STOP_BY_USER)){
				_log.error("could not start ui automation" + e.getMessage(), e);
				failed = true;
			}
		} catch (Exception e) {
			// An exception caused by a socket timeout is only logged as a warning and leaves
			// failed false.
			if(e.getCause() instanceof SocketTimeoutException){
				_log.warn("automator launcher was  timed-out: " + e.getMessage());
			}else{
				_log.error("could not start ui automation" + e.getMessage(), e);
				failed = true;
			}
		}
	}
	@Deprecated
	private void runInBackground() {
		String result = adb.run(0, command.toArray(new String[0]));
		if(result != null)
			_log.info("result of running uiautomator: " + result);
		ThreadUtils.sleep(500);
		if (!AndroidDeviceUtils.isProcessRunning(adb, packageName, deviceInfo)) {
			ThreadUtils.sleep(500);
			result = adb.run(0, command.toArray(new String[0]));
		} else
			_log.info("uiautomatorDebug: background uiautomator adb command success");
		if(result != null){
			_log.info("result of re-running uiautomator: " + result);
			if (result.contains(NULL_POINTER_EXCEPTION)){
				failed = true;
			}
		}
		_log.trace(result);
	}
}
