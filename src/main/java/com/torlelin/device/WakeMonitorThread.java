package com.torlelin.device;

import com.torlelin.utils.SleepUtil;

/**
 * Polls once a second. A failure to sleep the screen ends the thread for good, so the screen is
 * never put to sleep again.
 */
class WakeMonitorThread extends Thread{

	final ScreenController controller;
	final ScreenWakeController owner;
	
	WakeMonitorThread(ScreenWakeController owner, ScreenController controller){
		super();
		this.owner = owner;
		this.controller = controller;
	}

	@Override
	public void run() {
		ScreenWakeController._log.info("The wake monitor of " + owner.deviceName + " has started");
		while (!owner.stop) {
			// put the screen to sleep after 3 minutes without activity
			if (controller != null && !owner.screenAsleep && owner.idleTimer.getTime() > ScreenWakeController.IDLE_THRESHOLD_MS) {				
				try {
					owner.sleepScreen();
				} catch (Exception e) {
					break;
				}
			} else {
				SleepUtil.sleep(1000L);
			}				
		}		
	}	
}
