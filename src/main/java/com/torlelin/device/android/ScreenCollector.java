package com.torlelin.device.android;

import com.torlelin.device.FrameCallback;
import com.torlelin.device.ScreenSink;
import com.torlelin.device.state.StateListener;
import com.torlelin.display.screen.ScreenListener;

import java.net.Socket;

/**
 * The screen side of an automator: reads the screen stream from the socket it is given and tells
 * its listeners, sink and callback about frames, orientation and the foreground app.
 */
public interface ScreenCollector {

	void startCollecting(Socket socket);

	boolean isRunning();

	void stop();

	void addScreenListener(ScreenListener listener);

	void removeScreenListener(ScreenListener listener);

	void addStateListener(StateListener listener);

	void setScreenSink(ScreenSink sink);

	void setFrameCallback(FrameCallback callback);

	int getOrientation();

	String getTopActivity();

	String getCurrentApp();

	void setRunMode(ScreenRunMode runMode);

	void setActive(boolean active);

	ScreenFrame getFrame(long timeout);
}
