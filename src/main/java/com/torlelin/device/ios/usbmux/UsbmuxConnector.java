package com.torlelin.device.ios.usbmux;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens connections to a port of an iOS device.
 */
public interface UsbmuxConnector {

	Socket getSocket() throws IOException;
}
