/*
 * Each stream, piped or on a socket, runs in its own daemon thread and writes one freshly built
 * MonitorData or ScreenData object every 100 ms through a single ObjectOutputStream. It stops when
 * a write fails or the thread is interrupted, and reset after each write makes every object go out
 * in full. A device must be added before its streams start. A start call also needs a socket
 * already announced on the matching port under that serial, or it throws. Announcements are keyed
 * by port name and serial, so a repeated announcement replaces the earlier socket.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.MonitorData;
import com.torlelin.cloudagent.api.ScreenData;

/**
 * Stand-in for the agent's AndroidDevicesService (register it on AgentStandIn): it reports its version and
 * sends the UiAutomator monitor data and screen images of in-memory stand-in devices, every 100 ms, either
 * as streams returned to the client or on sockets to its two loopback service ports (the client announces
 * the device's serial, length-prefixed, gets a flag byte, 'v' when the device already streams on that port,
 * and asks to start). calls records the service calls and the serials announced on the ports.
 */
public class AndroidDevicesStandIn implements AndroidDevicesService, AutoCloseable {

	/** A stand-in device: its portrait screen size and colour, display rotation, battery and foreground app. */
	public static class Device {
		public final int width;
		public final int height;
		public volatile int rgb = 0x3366cc;
		public volatile int rotation = 0;
		public volatile int battery = 80;
		public volatile String appPackage = "com.android.launcher";
		public volatile String appActivity = ".Launcher";

		Device(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/** The screen as shown: turned when the rotation is a quarter or three quarters, a white top-left pixel. */
		public BufferedImage render() {
			boolean turned = rotation % 2 == 1;
			BufferedImage image = new BufferedImage(turned ? height : width, turned ? width : height,
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
			image.setRGB(0, 0, 0xffffff);
			return image;
		}
	}

	public final List<String> calls = new CopyOnWriteArrayList<>();
	private final String version;
	private final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final ServerSocket monitorServer;
	private final ServerSocket imagesServer;
	private final Map<String, Socket> announced = new ConcurrentHashMap<>();
	private final Set<String> streaming = ConcurrentHashMap.newKeySet();

	public AndroidDevicesStandIn(String version) throws IOException {
		this.version = version;
		monitorServer = listen("monitor");
		imagesServer = listen("images");
	}

	public Device addDevice(String serialNumber, int width, int height) {
		Device device = new Device(width, height);
		devices.put(serialNumber, device);
		return device;
	}

	@Override
	public String getAgentVersion() {
		calls.add("getAgentVersion");
		return version;
	}

	@Override
	public InputStream createMonitorsStream(String serialNumber) {
		calls.add("createMonitorsStream " + serialNumber);
		return pipe(monitorData(serialNumber));
	}

	@Override
	public InputStream createScreenStream(String serialNumber) {
		calls.add("createScreenStream " + serialNumber);
		return pipe(screenData(serialNumber));
	}

	@Override
	public int getUiautomatorMonitorServicePort() {
		return monitorServer.getLocalPort();
	}

	@Override
	public int getUiautomatorImagesServicePort() {
		return imagesServer.getLocalPort();
	}

	@Override
	public void startUIAutomatorMonitorConnection(String serialNumber) {
		calls.add("startUIAutomatorMonitorConnection " + serialNumber);
		startOnSocket("monitor " + serialNumber, monitorData(serialNumber));
	}

	@Override
	public void startUIAutomatorScreenConnection(String serialNumber) {
		calls.add("startUIAutomatorScreenConnection " + serialNumber);
		startOnSocket("images " + serialNumber, screenData(serialNumber));
	}

	private Supplier<Serializable> monitorData(String serialNumber) {
		Device d = device(serialNumber);
		return () -> {
			HashMap<String, String> data = new HashMap<>();
			data.put("battery", String.valueOf(d.battery));
			return new MonitorData(data, d.rotation, d.appPackage, d.appActivity);
		};
	}

	private Supplier<Serializable> screenData(String serialNumber) {
		Device d = device(serialNumber);
		return () -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			try {
				ImageIO.write(d.render(), "png", png);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return new ScreenData(png.toByteArray());
		};
	}

	private Device device(String serialNumber) {
		Device d = devices.get(serialNumber);
		if (d == null) {
			throw new IllegalArgumentException("No device " + serialNumber);
		}
		return d;
	}

	private ServerSocket listen(String port) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] serial = new byte[in.readInt()];
					in.readFully(serial);
					String key = port + " " + new String(serial);
					calls.add("announced " + key);
					socket.getOutputStream().write(streaming.contains(key) ? 'v' : 'n');
					announced.put(key, socket);
				} catch (IOException e) {
					// closed, or the client went away
				}
			}
		});
		return server;
	}

	private void startOnSocket(String key, Supplier<Serializable> next) {
		Socket socket = announced.remove(key);
		if (socket == null) {
			throw new IllegalStateException("Nothing announced for " + key);
		}
		streaming.add(key);
		daemon(() -> {
			try (Socket s = socket) {
				send(s.getOutputStream(), next);
			} catch (IOException e) {
				// the client went away
			}
			streaming.remove(key);
		});
	}

	private static InputStream pipe(Supplier<Serializable> next) {
		PipedInputStream in = new PipedInputStream(1 << 16);
		PipedOutputStream out;
		try {
			out = new PipedOutputStream(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		daemon(() -> {
			try (OutputStream o = out) {
				send(o, next);
			} catch (IOException e) {
				// the reader closed the pipe
			}
		});
		return in;
	}

	private static void send(OutputStream os, Supplier<Serializable> next) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(os);
		while (true) {
			out.writeObject(next.get());
			out.flush();
			out.reset();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void daemon(Runnable task) {
		Thread t = new Thread(task, "android-devices-stand-in");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() throws IOException {
		monitorServer.close();
		imagesServer.close();
	}
}
