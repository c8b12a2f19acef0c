/*
 * One daemon thread accepts connections, and each connection gets its own daemon thread that reads
 * Request objects until the stream ends. For each request the service is found by interface name,
 * the method is resolved by reflection from its parameter type names (primitive names mapped by
 * hand), and a Reply carries back the result or the cause the method threw. An InputStream result
 * ends the connection once its bytes are copied.
 */
package standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.torlelin.cloudagent.api.AgentManagementClientFactory.Reply;
import com.torlelin.cloudagent.api.AgentManagementClientFactory.Request;

/**
 * Stand-in for the remote agent and the cloud server (servers that command other machines): it listens on
 * a free loopback port and answers the serialized calls of AgentManagementClientFactory's clients with
 * the service objects registered on it. A returned InputStream is copied to the connection after the reply.
 */
public class AgentStandIn implements AutoCloseable {

	private final ServerSocket server;
	private final Map<String, Object> services = new ConcurrentHashMap<>();

	public AgentStandIn() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "agent-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public <T> AgentStandIn register(Class<T> service, T implementation) {
		services.put(service.getName(), implementation);
		return this;
	}

	public String getHost() {
		return server.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** host:port, as a device's agent address. */
	public String getAddress() {
		return getHost() + ":" + getPort();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "agent-stand-in-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Request request;
				try {
					request = (Request) in.readObject();
				} catch (EOFException e) {
					return;
				}
				Object result = null;
				Throwable error = null;
				try {
					result = call(request);
				} catch (InvocationTargetException e) {
					error = e.getCause();
				} catch (Exception e) {
					error = e;
				}
				if (result instanceof InputStream) {
					out.writeObject(new Reply(null, null));
					out.flush();
					copy((InputStream) result, s.getOutputStream());
					return;
				}
				out.writeObject(new Reply(result, error));
				out.flush();
				out.reset();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private Object call(Request request) throws Exception {
		Object service = services.get(request.service);
		if (service == null) {
			throw new IllegalStateException("No service " + request.service);
		}
		Class<?> type = Class.forName(request.service);
		Class<?>[] types = new Class<?>[request.parameterTypes.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = primitiveOrClass(request.parameterTypes[i]);
		}
		Method method = type.getMethod(request.method, types);
		return method.invoke(service, request.args);
	}

	private static Class<?> primitiveOrClass(String name) throws ClassNotFoundException {
		switch (name) {
		case "int": return int.class;
		case "long": return long.class;
		case "boolean": return boolean.class;
		case "double": return double.class;
		case "float": return float.class;
		case "short": return short.class;
		case "byte": return byte.class;
		case "char": return char.class;
		default: return Class.forName(name);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream source = in) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = source.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				out.flush();
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
