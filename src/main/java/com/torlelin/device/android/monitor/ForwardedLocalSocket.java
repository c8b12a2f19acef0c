/*
 * Reserves a free local TCP port by binding port 0 and closing it at once, then has adb forward
 * that port to a named local abstract socket on the device; all of this happens in the
 * constructor. openSocket later connects to localhost on that port, and removeForward drops the
 * forward. forwardReady and localPort carry the setup result to those calls.
 */
package com.torlelin.device.android.monitor;

import com.torlelin.utils.CommonUtils;
import com.torlelin.utils.SocketUtils;
import com.torlelin.utils.concurrent.Timeout;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

class ForwardedLocalSocket extends SocketBase {
	private static final String LOCALHOST = "localhost";
	private boolean forwardReady = false;
	private int localPort = -1;
	final ForwardSession owner;

	protected ForwardedLocalSocket(ForwardSession owner, String socketName) {
		super(owner);
		this.owner = owner;
		ServerSocket freePortSocket = null;
		try {
			// Port 0 lets the OS pick any free port; the socket is closed before the adb call so
			// adb can bind that port itself. A null return leaves localPort at -1.
			freePortSocket = SocketUtils.openServerSocket(0);
			if (freePortSocket != null) {
				localPort = freePortSocket.getLocalPort();
				CommonUtils.closeQuietly(freePortSocket, AndroidDevice.LOG);
				freePortSocket = null;
				ProcessBuilder adbForward = new ProcessBuilder(AdbTool.runner.adbPath(), "-s", owner.device.deviceId,
						"forward", "tcp:" + localPort, "localabstract:" + socketName);
				// A null result from the runner counts as success; anything else keeps openSocket
				// returning null.
				forwardReady = AdbTool.runner.run(adbForward, owner.device.commandTimeout) == null;
			}
		} finally {
			CommonUtils.closeQuietly(freePortSocket, AndroidDevice.LOG);
		}
	}

	@Override
	public Socket openSocket() {
		try {
			if (!forwardReady) {
				return null;
			}
			return new Socket(LOCALHOST, localPort);
		} catch (UnknownHostException e) {
			AndroidDevice.LOG.errorLazy(() -> "Could not reach " + LOCALHOST + ':' + localPort, e);
		} catch (IOException e) {
			AndroidDevice.LOG.errorLazy(
					() -> "Could not open streams for communicating with " + LOCALHOST + ':' + localPort, e);
		} catch (Throwable e) {
			AndroidDevice.LOG.errorLazy(
					() -> "An unknown error while opening streams for communicating with " + LOCALHOST + ':' + localPort,
					e);
		}
		return null;
	}

	@Override
	public boolean initialized() {
		// True once a port was chosen, even if the adb forward failed.
		return localPort > 0;
	}

	@Override
	public void removeForward() {
		if (forwardReady) {
			ProcessBuilder removeMinicapForward = new ProcessBuilder(AdbTool.runner.adbPath(), "-s",
					owner.device.deviceId, "forward", "--remove", "tcp:" + localPort);
			AdbTool.runner.run(removeMinicapForward, Timeout.of(300));
		}
	}

	@Override
	public String toString() {
		return LOCALHOST + ':' + localPort;
	}
}
