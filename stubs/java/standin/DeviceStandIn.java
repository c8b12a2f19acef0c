package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.torlelin.device.android.AndroidDeviceUtils;

/**
 * Stand-in for a ddmlib IDevice (the device as ddmlib's adb connection sees it): a proxy whose calls
 * are answered by the public method of the same name and parameter types of this handler, through
 * the stand-in adb (stubs/bin/adb/adb.exe) and its device. Another area adds answers by extending
 * this class (e.g. a getScreenshot()) and passing an instance to {@link #create(DeviceStandIn)}.
 */
public class DeviceStandIn implements InvocationHandler {

	private final String serial;

	public DeviceStandIn(String serial) {
		this.serial = serial;
	}

	/** The IDevice of the stand-in adb's device with this serial. */
	public static IDevice create(String serial) {
		return create(new DeviceStandIn(serial));
	}

	public static IDevice create(DeviceStandIn handler) {
		return (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class },
				handler);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("equals")) {
			return proxy == args[0];
		}
		Method answer;
		try {
			answer = getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			throw new UnsupportedOperationException("The stand-in device does not answer " + method);
		}
		try {
			return answer.invoke(this, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * Runs "adb -s serial args..." and returns its output; a failing adb command (other than a
	 * shell command, whose own exit status it passes on) throws IOException.
	 */
	public String adb(long timeoutMs, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(AndroidDeviceUtils.getAdbPath(), "-s", serial));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(new File(AndroidDeviceUtils.getAdbBinDir()))
				.redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		try {
			if (!process.waitFor(timeoutMs <= 0 ? Long.MAX_VALUE : timeoutMs, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				throw new IOException("adb timed out: " + command);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (process.exitValue() != 0 && !args[0].equals("shell")) {
			throw new IOException(output.trim());
		}
		return output;
	}

	public String getSerialNumber() {
		return serial;
	}

	public String getName() {
		return serial;
	}

	@Override
	public int hashCode() {
		return serial.hashCode();
	}

	@Override
	public String toString() {
		return serial;
	}

	public IDevice.DeviceState getState() {
		try {
			return adb(10000, "get-state").trim().equals("device") ? IDevice.DeviceState.ONLINE
					: IDevice.DeviceState.OFFLINE;
		} catch (IOException e) {
			return null;
		}
	}

	public boolean isOnline() {
		return getState() == IDevice.DeviceState.ONLINE;
	}

	public boolean isOffline() {
		return getState() == IDevice.DeviceState.OFFLINE;
	}

	public boolean isEmulator() {
		return serial.startsWith("emulator-");
	}

	public String getProperty(String name) {
		try {
			String value = adb(10000, "shell", "getprop", name).trim();
			return value.isEmpty() ? null : value;
		} catch (IOException e) {
			return null;
		}
	}

	public Future<String> getSystemProperty(String name) {
		return CompletableFuture.supplyAsync(() -> getProperty(name));
	}

	public void pushFile(String local, String remote) throws IOException {
		adb(60000, "push", local, remote);
	}

	public void pullFile(String remote, String local) throws IOException {
		adb(60000, "pull", remote, local);
	}

	public void executeShellCommand(String command, IShellOutputReceiver receiver, long timeout, TimeUnit unit)
			throws IOException {
		byte[] output = adb(unit.toMillis(timeout), "shell", command).getBytes(StandardCharsets.UTF_8);
		receiver.addOutput(output, 0, output.length);
		receiver.flush();
	}

	public void executeShellCommand(String command, IShellOutputReceiver receiver) throws IOException {
		executeShellCommand(command, receiver, 0, TimeUnit.MILLISECONDS);
	}

	public void executeShellCommand(String command, IShellOutputReceiver receiver, int timeoutMs)
			throws IOException {
		executeShellCommand(command, receiver, timeoutMs, TimeUnit.MILLISECONDS);
	}
}
