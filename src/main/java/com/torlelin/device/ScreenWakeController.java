package com.torlelin.device;

import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.utils.ElapsedTimer;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Drops the screen update rate after idle time and restores it on activity. The idle check runs in
 * a WakeMonitorThread.
 */
public class ScreenWakeController {

    protected static Logger _log = Logger.getLogger(ScreenWakeController.class);

    static final long IDLE_THRESHOLD_MS = 180000L;
    
    final ElapsedTimer idleTimer = new ElapsedTimer();

    final String deviceName;

	private final String serialNumber;

	private ScreenController controller = null;

    boolean screenAsleep = false;
    
    volatile boolean stop = false;

    public ScreenWakeController(DeviceClient device) {
        this.deviceName = device.getName();
        this.serialNumber = device.getSerialNumber();
    }

    /**
     * Only sets a flag. The monitor thread sees it on its next pass, within about a second when it
     * is idling.
     */
    public void stop() {
        stop = true;
    }
    
    public ScreenWakeController startMonitor(ScreenController controller) {

    	this.controller = controller;

        this.idleTimer.start();

        Thread thread = new WakeMonitorThread(this, controller);
        thread.setName(serialNumber + " wake monitor");
        thread.start();
        
        return this;
    }

    /**
     * Activity always restarts the idle timer. If restoring the rate fails, RuntimeException is
     * thrown and the timer is not restarted.
     */
    public synchronized void wakeScreen() {
    	if (controller != null && screenAsleep) {
    		try {
				controller.setRunMode(ScreenRunMode.RATE_500);
				screenAsleep = false;
		        _log.info("The screen of device " + deviceName + " was waken");
			} catch (IOException e) {
		        _log.error("Failed to wake the screen of device " + deviceName, e);
				throw new RuntimeException(e.getMessage());
			}
    	}		
		idleTimer.restart();
	}

    @SneakyThrows
	final synchronized void sleepScreen() {
    	if (controller != null && !screenAsleep && idleTimer.getTime() > IDLE_THRESHOLD_MS) {
					try {
						controller.setRunMode(ScreenRunMode.RATE_3000);
				        screenAsleep = true;
				        _log.info(" The screen of device " + deviceName + " was set to sleep (screen every 3 seconds)");
					} catch (IOException e) {
				        _log.error("Failed to make asleep the screen of device " + deviceName, e);
						throw e;
					}
    	}
    }
}
