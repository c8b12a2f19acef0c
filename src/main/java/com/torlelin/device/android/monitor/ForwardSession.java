package com.torlelin.device.android.monitor;

/**
 * Forwards to sockets of one device.
 */
public class ForwardSession {
	final AndroidDevice device;

	public ForwardSession(AndroidDevice device) {
		this.device = device;
	}

	/**
	 * Forwards a free local port to the device's abstract socket of that name.
	 */
	public SocketBase open(String socketName) {
		return new ForwardedLocalSocket(this, socketName);
	}
}
