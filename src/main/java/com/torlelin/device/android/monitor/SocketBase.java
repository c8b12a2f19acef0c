package com.torlelin.device.android.monitor;

import java.net.Socket;

/**
 * A way to open sockets to a device socket within a forward session.
 */
public abstract class SocketBase {
	protected final ForwardSession session;

	protected SocketBase(ForwardSession session) {
		this.session = session;
	}

	/**
	 * A new connected socket, or null when none can be opened.
	 */
	public abstract Socket openSocket();

	public abstract boolean initialized();

	public abstract void removeForward();
}
