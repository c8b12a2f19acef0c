package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the UiAutomator device side (the test package com.torlelin.uiautomator.test that
 * "am instrument" runs on an Android device). The stand-in adb's "am instrument" runs this file with
 * the java source launcher, passing the instrument arguments. It listens on loopback on the
 * commandServerPort and screenServerPort the "-e" arguments give, is listed in $DEVICE_DIR/procs (the
 * stand-in "ps") while it runs, and answers each JSON command line {"response","command","params"} from its own
 * state (touches, keys and text typed, orientation) and the device's (the model and screenSize
 * properties from $DEVICE_DIR/props/ro.product.model and $DEVICE_DIR/display): {"status":true,"result":...}, or status false
 * for a command it does not know. "exit" ends the process.
 */
@SuppressWarnings("unchecked")
public class UiAutomatorStandIn {
	private static final String PACKAGE = "com.torlelin.uiautomator.test";
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
	private final List<String> events = new ArrayList<>();
	private final StringBuilder text = new StringBuilder();
	private final Map<String, String> props = new HashMap<>();
	private String orientation = "portrait";

	public static void main(String[] args) throws Exception {
		Map<String, String> extras = new HashMap<>();
		for (int i = 0; i + 2 < args.length; i++) {
			if (args[i].equals("-e")) {
				extras.put(args[i + 1], args[i + 2]);
			}
		}
		UiAutomatorStandIn device = new UiAutomatorStandIn();
		device.props.put("model", deviceFile("props/ro.product.model", ""));
		device.props.put("manufacturer", "torlelin");
		device.props.put("screenSize", deviceFile("display", "1080x1920"));
		InetAddress lo = InetAddress.getLoopbackAddress();
		ServerSocket commands = new ServerSocket(Integer.parseInt(extras.get("commandServerPort")), 5, lo);
		ServerSocket screen = new ServerSocket(Integer.parseInt(extras.get("screenServerPort")), 5, lo);
		Thread screenThread = new Thread(() -> device.serveScreen(screen));
		screenThread.setDaemon(true);
		screenThread.start();
		// Listed by the stand-in ps from here on; a device kill, force-stop or clear removes the
		// entry, and that ends this process.
		File proc = new File(System.getenv("DEVICE_DIR"), "procs/" + ProcessHandle.current().pid());
		proc.getParentFile().mkdirs();
		Files.write(proc.toPath(), (PACKAGE + "\n").getBytes(StandardCharsets.UTF_8));
		Runtime.getRuntime().addShutdownHook(new Thread(proc::delete));
		Thread watch = new Thread(() -> {
			while (proc.exists()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
			System.exit(0);
		});
		watch.setDaemon(true);
		watch.start();
		System.out.println("INSTRUMENTATION_STATUS: id=" + extras.get("id"));
		while (true) {
			Socket socket = commands.accept();
			new Thread(() -> device.serveCommands(socket)).start();
		}
	}

	/** The trimmed content of a file of the stand-in device's state, or the default when it is absent. */
	private static String deviceFile(String name, String absent) throws Exception {
		File file = new File(System.getenv("DEVICE_DIR"), name);
		return file.isFile() ? Files.readString(file.toPath()).trim() : absent;
	}

	private void serveScreen(ServerSocket screen) {
		try {
			while (true) {
				Socket s = screen.accept();
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
				out.println("orientation " + orientation);
			}
		} catch (Exception e) {
			// the process is ending
		}
	}

	private void serveCommands(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				Map<String, Object> cmd = (Map<String, Object>) new Json(line).value();
				List<Object> params = (List<Object>) cmd.get("params");
				String name = (String) cmd.get("command");
				// The event as sent: "name p1 p2..", or "method:name p1 p2.." for a method command.
				List<String> words = new ArrayList<>();
				params.forEach(o -> words.add(String.valueOf(o)));
				if (name.equals("method")) {
					name = words.get(0).substring("method:".length());
					params.remove(0);
				} else {
					words.add(0, name);
				}
				if (name.equals("exit")) {
					System.exit(0);
				}
				String result;
				synchronized (this) {
					result = answer(name, params, String.join(" ", words));
				}
				if ("true".equals(cmd.get("response"))) {
					out.println("{\"status\":" + (result != null) + ",\"result\":"
							+ quote(result != null ? result : "unknown command " + name) + "}");
				}
			}
		} catch (Exception e) {
			// connection closed
		}
	}

	private static int number(Object param) {
		return Integer.parseInt(String.valueOf(param).replace("i:", ""));
	}

	/**
	 * The reply of one command, changing the state; null for a command it does not know.
	 */
	private String answer(String name, List<Object> p, String event) throws Exception {
		switch (name) {
		case "click":
		case "performClick":
		case "longClick":
		case "touchDown":
		case "touchMove":
		case "touchUp":
		case "swipe":
		case "pressBack":
		case "pressHome":
		case "pressMenu":
		case "wakeUp":
			events.add(event);
			return "true";
		case "doubleClick":
			events.add(event);
			return "OK";
		case "injectText":
			text.append(p.get(0));
			events.add(event);
			return "true";
		case "swipe2":
			StringBuilder path = new StringBuilder(name);
			for (Object o : (List<Object>) new Json((String) p.get(0)).value()) {
				Map<String, Object> point = (Map<String, Object>) o;
				path.append(" ").append(((Number) point.get("x")).intValue()).append(",").append(((Number) point.get("y")).intValue());
			}
			events.add(path.toString());
			return "true";
		case "pressKeyNew":
		case "pressKeyCode":
			int repeat = p.size() > 2 ? number(p.get(2)) : 1;
			for (int i = 0; i < repeat; i++) {
				typeKey(number(p.get(0)), (number(p.get(1)) & 1) != 0);
			}
			events.add(event);
			return "true";
		case "pressEnter":
			typeKey(66, false);
			events.add(event);
			return "true";
		case "pressDelete":
			typeKey(67, false);
			events.add(event);
			return "true";
		case "runADBCommand":
			// a shell command run on the device itself
			Process sh = new ProcessBuilder("sh", "-c", String.join(" ", p.stream().map(String::valueOf).toArray(String[]::new)))
					.redirectErrorStream(true).start();
			String output = new String(sh.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			sh.waitFor();
			return output;
		case "portrait":
		case "landscape":
			orientation = name;
			return "true";
		case "unfreezeRotation":
			orientation = "auto_rotate";
			return "true";
		case "getDeviceProp":
			return props.get(String.valueOf(p.get(0)));
		case "newDump":
			StringBuilder dump = new StringBuilder("<hierarchy orientation=\"" + orientation + "\">\n");
			dump.append("  <node class=\"android.widget.EditText\" text=\"").append(text).append("\"/>\n");
			for (String e : events) {
				dump.append("  <event>").append(e).append("</event>\n");
			}
			return dump.append("</hierarchy>").toString();
		}
		return null;
	}

	private void typeKey(int code, boolean shift) {
		if (code >= 29 && code <= 54) {
			char c = LETTERS.charAt(code - 29);
			text.append(shift ? Character.toUpperCase(c) : c);
		} else if (code >= 7 && code <= 16) {
			text.append((char) ('0' + code - 7));
		} else if (code == 62) {
			text.append(' ');
		} else if (code == 66) {
			text.append('\n');
		} else if (code == 67 && text.length() > 0) {
			text.setLength(text.length() - 1);
		}
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * A small JSON reader: objects, arrays, strings, numbers, true, false, null.
	 */
	private static class Json {
		private final String s;
		private int i = 0;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				for (skip(); s.charAt(i) != '}'; skip()) {
					String key = (String) value();
					skip();
					i++; // ':'
					map.put(key, value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					}
				}
				i++;
				return map;
			} else if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				for (skip(); s.charAt(i) != ']'; skip()) {
					list.add(value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					}
				}
				i++;
				return list;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else {
							int k = "bfnrt".indexOf(ch);
							ch = k >= 0 ? "\b\f\n\r\t".charAt(k) : ch;
						}
					}
					sb.append(ch);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] ".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			return word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : Double.valueOf(word);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
