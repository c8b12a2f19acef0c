/*
 * A thread that keeps the latest device screenshot in memory. On each loop pass it takes a frame
 * from a minicap collector, an automator screen listener or an ADB screenshot, preferring them in
 * that order. setImage and captureFromAdb can swap red and blue, and applyOrientation then rotates
 * the frame to match the orientation tracker, records its size and marks it ready. run fires a
 * capture event for each new frame. fetchImage, getImageSize and waitForOrientation poll the
 * shared fields from other threads until the state they need appears or a timeout passes.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.RawImage;
import com.torlelin.config.RuntimeFlags;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceStatusRegistry;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ScreenImage;
import com.torlelin.device.capture.CaptureEventBus;
import com.torlelin.device.capture.CapturedFrame;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.LogFactory;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ScreenCaptureThread extends Thread {
	private static Logger log = LogFactory.getLogger(ScreenCaptureThread.class);

	/**
	 * Latest processed frame. The capture thread replaces it and fetchImage reads it without
	 * locking; it is null until the first capture.
	 */
	private BufferedImage image;
	private int imageIndex = 0;
	/**
	 * Set by applyOrientation and cleared by fetchImage, so fetchImage(newImage=true) waits for a
	 * frame captured after the previous fetch.
	 */
	private boolean imageReady = false;
	private Dimension size;
	private AndroidDevice device;
	private boolean landscape = false;
	private volatile boolean stop = false;
	private Rotation portraitRotation =Rotation._0;
	private Rotation landscapeRotation =Rotation._270;
	private boolean paused = false;
	private DeviceInfo deviceInfo;
	private boolean redToBlue = false;
	private AutomatorScreenListener listener = null;
	private MinicapCollector minicapCollector;
	/**
	 * True only when the last frame already matched the tracker's orientation without rotation.
	 * waitForOrientation waits for it and then clears it.
	 */
	private AtomicBoolean orientationSettled = new AtomicBoolean(false);

	public ScreenCaptureThread(AndroidDevice device, DeviceInfo deviceInfo, boolean redToBlue) {
		super("Screen capture");
		this.device = device;
		image = null;
		size = new Dimension();
		this.deviceInfo = deviceInfo;
		this.redToBlue = redToBlue;
	}

	public void setRedToBlue(boolean redToBlue) {
		this.redToBlue = redToBlue;
	}
	public CapturedFrame fetchImage(boolean newImage, boolean quick) {

		// A quick fetch waits max(imageInterval, 500) ms, otherwise 20 s. Example: with an
		// interval of 300, a quick fetch times out after 500 ms and logs any wait longer than 250
		// ms. On timeout it returns the older frame if one exists and throws otherwise.
		long timeout = quick ? Math.max(deviceInfo.getImageInterval(), 500) : 20000;
		long warmUpTh = quick ? 250 : 1500;

		long startTime = System.currentTimeMillis();
		// check image and new image only if must
		while (image == null || (newImage && !imageReady)) {
			if (System.currentTimeMillis() - startTime > timeout) {
				log.warn("Timeout getting image from the device: " + device.getSerialNumber());
				if (image != null) {
					return new CapturedFrame(image, imageIndex, deviceInfo);
				}

				throw new InternalException(null, "Timeout getting image from the device",
						InternalException.DEVICE_INTERACTION);
			}
			ThreadUtils.sleep(20);
		}

		long fetchTime = System.currentTimeMillis() - startTime;
		if (fetchTime > warmUpTh) {
			log.warn("Waited for image for a long time: " + fetchTime + "ms. device: " + device.getSerialNumber());
		}
		// Consumes readiness so that the next newImage fetch must wait for a fresh frame.
		imageReady = false;
		return new CapturedFrame(image, imageIndex, deviceInfo);
	}

	/**
	 * Waits up to 15 s while the size is 0x0 and returns the live Dimension, which may still be
	 * 0x0 after the timeout.
	 */
	public Dimension getImageSize() {
		long startTime = System.currentTimeMillis();
		while ((size.getHeight() == 0 && size.getWidth() == 0)) {
			if (System.currentTimeMillis() - startTime > 15000) {
				log.debug("Get dimension timeout");
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		return size;
	}

	public void close() {
		stop = true;
		deviceInfo.getOrientationTracker().stop();
		this.interrupt();
	}

	@Override
	public void run() {
		long lastCheck = System.currentTimeMillis();
		int imageCount = 0;
		int numberOfExceptions = 0;
		// The capture sources are read once when the thread starts; later changes to deviceInfo do
		// not affect this run.
		boolean minicapEnabled = deviceInfo.isMinicapEnabled();
		boolean automatorEnabled = deviceInfo.isAutomatorEnabled();
		boolean adbEnabled = deviceInfo.isAdbScreenshotEnabled();
		boolean print = true;
		do {
			try {
				// wait while capturing is paused
				while(paused && !stop) {
					Thread.sleep(100);
				}
				boolean isNewImage = captureFrame(minicapEnabled, automatorEnabled, adbEnabled);
				long currTime = System.currentTimeMillis();
				
				if(currTime - lastCheck > 60000) {
					captureCount = 0;
					log.debug("total capture count (60 sec): "+deviceInfo +  "("+device.getSerialNumber()+") :" + imageCount);
					lastCheck = currTime;
					imageCount = 0;
				}
				
				if (!isNewImage) {
					if (print) {
						log.trace("fetch image failed");
						print = false;
					}
				} else {
					print = true;
					numberOfExceptions = 0;
					imageCount++;
					// imageIndex grows only on new frames, so every fired CapturedFrame carries a
					// higher index than the one before.
					imageIndex++;
					CaptureEventBus.INSTANCE.fireNewCaptureEvent(
							new CapturedFrame(image, imageIndex, deviceInfo));
				}
			} catch (final ClosedByInterruptException e1) {
				log.warn("Screen Capture thread interrupted. device: "+device,e1);
				break;
			} catch (final Exception ex) {
				// The counter resets on each new frame. After ten logged exceptions in a row, the
				// next exception ends the thread.
				if (numberOfExceptions >= 10) {
					break;
				}
				if (!stop) {
					log.warn("Exception fetching image", ex);
				}
				numberOfExceptions++;
			}
		} while (!stop);

		// On every exit path (close, interrupt or repeated failures), a disconnection event is
		// fired for the device.
		CaptureEventBus.INSTANCE.fireNewConectionEvent(deviceInfo, false);

	}

	boolean first = true;

	long captureCount = 0;
	
	private boolean screenSizeReported = false;
	
	/**
	 * Returns true when run should treat this pass as a new frame and fire an event.
	 */
	private boolean captureFrame(boolean minicapEnabled, boolean automatorEnabled, boolean adbEnabled) throws Exception {
		if (device == null) {
			log.debug("Device is not ready");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}

			return true;
		}
		if(!stop && minicapEnabled && minicapCollector != null) {
			BufferedImage nextImage = minicapCollector.nextImage();
			if (nextImage != null) {
				setImage(nextImage);
				if (this.listener != null) {
					// While minicap supplies frames, the automator screen stream is switched off
					// so that only one source streams.
					this.listener.setScreenListening(false);
				}
				return true;
			} else {
				// A live collector with no image means the screen has not changed, and the pass
				// ends without falling back. A dead collector falls through to the automator or
				// ADB source.
				if(minicapCollector.isAlive()) {
					log.trace("no new images from minicap; the screen does not changed");
					return false;
				} else {
					log.trace("minicap collector stopped");
				}
				ThreadUtils.sleep(50);
				log.warn("Failed to get image from minicap");
			}
		}
		
		// When automator is enabled, ADB is never tried: a missing listener or an empty poll
		// returns false. setScreenListening(true) restarts the automator stream if minicap had
		// turned it off.
		if (!stop && automatorEnabled) {
			if (this.listener != null) {
				this.listener.setScreenListening(true);
				ScreenImage screenImage = listener.pollImage(10000);
				if (screenImage.img != null) {
					first = false;
					setImage(screenImage.img);
					return true;
				}
			}
			return false;
		}
		
		if (!stop && adbEnabled) {
			RawImage screenCapture = null;
			// Serializes with any other code that synchronizes on the same device object.
			synchronized (device) {
				screenCapture = device.getIDevice().getScreenshot();
			}
			if (screenCapture != null) {
				log.trace("New screen shot received for device: " + device.getSerialNumber());
				captureFromAdb(screenCapture);
			} else {
				log.error("Failed getting screenshot through ADB for device " + device.getSerialNumber());
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
			
			return true;
		}
		
		if(!stop) {
			log.warn("Failed to get image, no screen shot supported");
		}

		return false;
	}

	public synchronized void toggleLandscape() {
		landscape = !landscape;
	}

	public synchronized void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Reuses the existing BufferedImage when the dimensions are unchanged and writes the pixels in
	 * place. bpp >> 3 gives bytes per pixel, so 32 bpp steps the index by 4.
	 */
	private void captureFromAdb(RawImage rawImage) {
		deviceInfo.getOrientationTracker().onImageReceived(deviceInfo, this, rawImage.width, rawImage.height);
		landscape = deviceInfo.getOrientationTracker().isLandscape();
		int height = rawImage.height;
		int width = rawImage.width;
		if (image == null) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		} else if(image.getHeight() != height || image.getWidth() != width) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		int index = 0;
		int indexInc = rawImage.bpp >> 3;
		for (int y = 0; y < rawImage.height; y++)
			for (int x = 0; x < rawImage.width; x++, index += indexInc) {
				int value = rawImage.getARGB(index);
				// The alpha channel is dropped because the target image is TYPE_INT_RGB.
				value &= 0x00FFFFFF;
				// red -> blue convert
				if (redToBlue) {
					int red = value & 0x00FF0000;
					int blue = value & 0x000000FF;
					int afterRemoveRB = value & 0x0000FF00;
					// Example: 0x112233 becomes 0x332211. Green 0x22 stays, red 0x11 moves to the
					// low byte, and blue 0x33 moves to the high byte.
					value = afterRemoveRB | (red >> 16) | (blue << 16);
				}
				image.setRGB(x, y, value);
			}

		applyOrientation();
		
	}

	private void setImage(BufferedImage img) {

		// The tracker sees the source size before any colour conversion or rotation.
		deviceInfo.getOrientationTracker().onImageReceived(deviceInfo, this, img.getWidth(), img.getHeight());

		image = img;
		// red -> blue convert
		if (redToBlue) {
			// The swap writes into a new image instead of changing the frame that the source
			// passed in.
			BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int h = 0; h < image.getHeight(); h++)
				for (int w = 0; w < image.getWidth(); w++) {
					int value = image.getRGB(w, h) & 0x00FFFFFF;
					int red = value & 0x00FF0000;
					int blue = value & 0x000000FF;
					int afterRemoveRB = value & 0x0000FF00;
					int newValue = afterRemoveRB | (red >> 16) | (blue << 16);
					newImage.setRGB(w, h, newValue);
				}
			image = newImage;
		}
		
		applyOrientation();
				
	}

	/**
	 * A frame whose shape contradicts the tracker (taller than wide while landscape, or wider than
	 * tall while portrait) is rotated and marked unsettled. Only a frame already in the right
	 * shape updates landscape and sets orientationSettled. Example: with the tracker in landscape,
	 * a 1080x1920 frame is rotated by landscapeRotation, which defaults to _270.
	 */
	private void applyOrientation() {
		if (deviceInfo.getOrientationTracker().isLandscape() && image.getHeight() > image.getWidth()) {
			orientationSettled.set(false);
			image = ImageUtils.rotate(image, landscapeRotation);
		} else if (!deviceInfo.getOrientationTracker().isLandscape() && image.getHeight() < image.getWidth()) {
			image = ImageUtils.rotate(image, portraitRotation);
			orientationSettled.set(false);
		} else {
			landscape = deviceInfo.getOrientationTracker().isLandscape();
			orientationSettled.set(true);
		}

		// size is updated in place, so callers holding the Dimension from getImageSize see the new
		// values.
		size.setSize(image.getWidth(), image.getHeight());

		imageReady = true;
		
		// The screen size is reported once per thread, taken from the first processed frame.
		if(!screenSizeReported) {
			DeviceStatusRegistry.getInstance().getDeviceStatus(deviceInfo).setScreenSize(image.getWidth() +"x"+image.getHeight());
			screenSizeReported = true;
		}		
	}

	public void setPortraitRotation(Rotation portraitRotation) {
		if(portraitRotation == null) {
			portraitRotation =Rotation._0;
		}
		this.portraitRotation = portraitRotation;
	}

	public void setLandscapeRotation(Rotation landscapeRotation) {
		if(landscapeRotation == null) {
			landscapeRotation =Rotation._270;
		}
		this.landscapeRotation = landscapeRotation;
	}
	
	public void setListener(AutomatorScreenListener listener) {
		this.listener = listener;
	}
	
	public void setMinicapCollector(MinicapCollector minicapCollector) {
		this.minicapCollector = minicapCollector;
	}

	public void setOrientationSettled(boolean received){
		this.orientationSettled.set(received);
	}
	
	public void waitForOrientation(boolean landscape, boolean quick) {
		
		// Example: with interval 200, quick=true and fastMode off, sleepTime = max(200, 500) * 2 =
		// 1000 ms and retries = 10. The wait therefore gives up once more than 10 s have passed,
		// checked after each 1000 ms sleep.
		int factor = quick && !RuntimeFlags.fastMode ? 2 : 1;
		
		long sleepTime = Math.max(deviceInfo.getImageInterval(), 500) * factor;
		long retries = RuntimeFlags.fastMode ? 2 : 10;
		long timeToWait = sleepTime * retries;
		long startTime = System.currentTimeMillis();
		while(landscape != this.landscape || !orientationSettled.get()) {
			ThreadUtils.sleep(sleepTime);
			if((System.currentTimeMillis() - startTime) > timeToWait) {
				log.warn("Image with correct orientation has not received effectively during "+(System.currentTimeMillis() - startTime)+"ms");
				break;
			}
		}
		// Cleared so that the next wait needs a fresh frame that matches again.
		this.orientationSettled.set(false);
	}
	
}
