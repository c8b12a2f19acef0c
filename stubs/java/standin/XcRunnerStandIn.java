package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for an iOS device's XC runner, where IosBridge connects (loopback, the setting
 * ios.usbmux.port): reads frames of a 4-byte little-endian length and a JSON command, and answers each
 * with the device stand-in's reply in a frame of the same kind, unless the device stalls it.
 */
public class XcRunnerStandIn implements AutoCloseable {

	private final IosDeviceStandIn device;
	private final ServerSocket server;

	public XcRunnerStandIn(IosDeviceStandIn device) throws IOException {
		this.device = device;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "xc-runner-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "xc-runner-stand-in-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] length = new byte[4];
				in.readFully(length);
				byte[] data = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(data);
				JSONObject command = new JSONObject(new String(data, StandardCharsets.UTF_8));
				if (device.stall()) {
					device.received.add(command);
					continue;
				}
				byte[] reply = device.handle(command).toString().getBytes(StandardCharsets.UTF_8);
				out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(reply.length).array());
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
