package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Clients of the services that a remote agent (or the cloud server) serves at {@code host:port}.
 * Each client is a proxy of the service interface: a call goes out as one serialized {@link Request}
 * and the reply is the {@link Reply} that holds the return value or the thrown exception. A method that
 * returns an {@link InputStream} gets a connection of its own, whose stream is handed back after the reply.
 */
public class AgentManagementClientFactory {

	/** One call: the service interface, the method, its parameter types and the arguments. */
	public static class Request implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String service;
		public final String method;
		public final String[] parameterTypes;
		public final Object[] args;

		public Request(String service, String method, String[] parameterTypes, Object[] args) {
			this.service = service;
			this.method = method;
			this.parameterTypes = parameterTypes;
			this.args = args;
		}
	}

	/** The answer to one call: the return value, or the exception the service threw. */
	public static class Reply implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Object value;
		public final Throwable error;

		public Reply(Object value, Throwable error) {
			this.value = value;
			this.error = error;
		}
	}

	private static class Client implements InvocationHandler {
		private final Class<?> service;
		private final String host;
		private final int port;
		private final int timeout;
		private final boolean secure;
		private Socket socket;
		private ObjectOutputStream out;
		private ObjectInputStream in;

		Client(Class<?> service, String host, int port, int timeout, boolean secure) {
			this.service = service;
			this.host = host;
			this.port = port;
			this.timeout = timeout;
			this.secure = secure;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return service.getName() + "@" + host + ":" + port;
				}
			}
			Class<?>[] types = method.getParameterTypes();
			String[] typeNames = new String[types.length];
			for (int i = 0; i < types.length; i++) {
				typeNames[i] = types[i].getName();
			}
			Request request = new Request(service.getName(), method.getName(), typeNames, args);
			if (InputStream.class.isAssignableFrom(method.getReturnType())) {
				Socket streamSocket = connect(0);
				ObjectOutputStream streamOut = new ObjectOutputStream(streamSocket.getOutputStream());
				streamOut.writeObject(request);
				streamOut.flush();
				InputStream raw = streamSocket.getInputStream();
				Reply reply = (Reply) new ObjectInputStream(raw).readObject();
				if (reply.error != null) {
					streamSocket.close();
					throw reply.error;
				}
				return raw;
			}
			synchronized (this) {
				try {
					if (socket == null) {
						socket = connect(timeout);
						out = new ObjectOutputStream(socket.getOutputStream());
						out.flush();
						in = new ObjectInputStream(socket.getInputStream());
					}
					out.writeObject(request);
					out.flush();
					out.reset();
					Reply reply = (Reply) in.readObject();
					if (reply.error != null) {
						throw reply.error;
					}
					return reply.value;
				} catch (IOException e) {
					close();
					throw e;
				}
			}
		}

		private Socket connect(int readTimeout) throws IOException {
			Socket s = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			s.setSoTimeout(readTimeout);
			return s;
		}

		synchronized void close() {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// already gone
				}
				socket = null;
			}
		}
	}

	/**
	 * A client of the given service interface at host:port; timeout (ms) limits the connect and each
	 * reply, 0 waits without limit.
	 */
	public static <T> T create(Class<T> service, String host, int port, int timeout, boolean secure) {
		return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
				new Client(service, host, port, timeout, secure)));
	}

	public static IosDevicesService createIosService(String host, int port, int timeout, boolean secure) {
		return create(IosDevicesService.class, host, port, timeout, secure);
	}

	public static IosAutomationService createIosAutomationService(String host, int port, int timeout,
			boolean secure) {
		return create(IosAutomationService.class, host, port, timeout, secure);
	}

	public static AndroidDevicesService createAndroidService(String host, int port, int timeout, boolean secure) {
		return create(AndroidDevicesService.class, host, port, timeout, secure);
	}

	/**
	 * Closes the connection of a client made here.
	 */
	public static void closeClient(Object client) {
		if (client != null && Proxy.isProxyClass(client.getClass())
				&& Proxy.getInvocationHandler(client) instanceof Client) {
			((Client) Proxy.getInvocationHandler(client)).close();
		}
	}
}
