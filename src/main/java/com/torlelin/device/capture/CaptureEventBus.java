package com.torlelin.device.capture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torlelin.device.DeviceInfo;

/**
 * Hands the captured frames and the devices' connection changes to the listeners.
 */
public enum CaptureEventBus {
	INSTANCE;

	public interface CaptureListener {
		default void onNewCapture(CapturedFrame frame) {
		}

		default void onConnection(DeviceInfo deviceInfo, boolean connected) {
		}
	}

	private final List<CaptureListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(CaptureListener listener) {
		listeners.add(listener);
	}

	public void removeListener(CaptureListener listener) {
		listeners.remove(listener);
	}

	public void fireNewCaptureEvent(CapturedFrame frame) {
		for (CaptureListener listener : listeners) {
			listener.onNewCapture(frame);
		}
	}

	public void fireNewConectionEvent(DeviceInfo deviceInfo, boolean connected) {
		for (CaptureListener listener : listeners) {
			listener.onConnection(deviceInfo, connected);
		}
	}
}
