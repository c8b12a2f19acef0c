package com.torlelin.device.android.monitor;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceRef;
import com.torlelin.utils.LazyLogger;
import com.torlelin.utils.concurrent.Timeout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * An Android device, by its adb serial, as the orientation pollers and socket forwards reach it.
 */
public class AndroidDevice {
	static final LazyLogger LOG = new LazyLogger(Logger.getLogger(AndroidDevice.class));
	private static final String[] SCRIPTS = { "displaysize.sh", "monitor_orientation.sh" };

	final String deviceId;
	final Timeout commandTimeout;
	final Backends backends = new Backends();
	volatile Consumer<Orientation> orientationListener;

	public AndroidDevice(String deviceId, Timeout commandTimeout) {
		this.deviceId = deviceId;
		this.commandTimeout = commandTimeout;
	}

	/**
	 * "1080x1920" gives "1920x1080".
	 */
	static String swapSize(String size) {
		String[] wh = size.split("x");
		return wh[1] + 'x' + wh[0];
	}

	/**
	 * Puts the device scripts into scriptDir on the device and starts polling the orientation;
	 * rotationCommand prints the rotation ("ROTATION_90"), backend may be null. Each change of
	 * orientation goes to the listener.
	 */
	public OrientationPollerBase startOrientationPoller(String scriptDir, ProcessBuilder rotationCommand,
			AndroidDeviceRef backend, Consumer<Orientation> listener) throws IOException {
		for (String script : SCRIPTS) {
			File local = File.createTempFile("monitor", ".sh");
			try (InputStream in = AndroidDevice.class.getResourceAsStream(script)) {
				Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
				String error = AdbTool.runner.run(new ProcessBuilder(AdbTool.runner.adbPath(), "-s", deviceId,
						"push", local.getPath(), scriptDir + '/' + script), commandTimeout);
				if (error != null) {
					throw new IOException(error);
				}
			} finally {
				local.delete();
			}
		}
		orientationListener = listener;
		return new ShellOrientationPoller(this, rotationCommand, scriptDir, null, null, 1, backend);
	}

	/**
	 * The device's shell backends.
	 */
	static class Backends {

		/**
		 * The backend ddmlib now has for the device, else the one given.
		 */
		AndroidDeviceRef resolve(String deviceId, AndroidDeviceRef current) {
			AndroidDebugBridge bridge = AndroidDebugBridge.getBridge();
			if (bridge != null) {
				for (IDevice d : bridge.getDevices()) {
					if (deviceId.equals(d.getSerialNumber())) {
						return current != null && current.getDevice() == d ? current : new AndroidDeviceRef(d);
					}
				}
			}
			return current;
		}

		/**
		 * Launches the kill of what is left on the device of the script's process id, through the
		 * backend, else through adb.
		 */
		void launch(String id, String deviceId, Timeout timeout, String script, AndroidDeviceRef backend) {
			LOG.debugLazy(() -> "Ending " + script + " #" + id + " on device " + deviceId);
			if (AdbTool.runShell(backend, new String[] { "kill", id }) == null) {
				AdbTool.runner.run(new ProcessBuilder(AdbTool.runner.adbPath(), "-s", deviceId, "shell", "kill", id),
						timeout);
			}
		}
	}
}
