/*
 * Maps each kind of device to a DeviceGenericInfo. Remote devices take their values from the cloud
 * server's CloudServerDeviceInfo. Android and iOS devices read them from the device objects.
 * Managed and Windows Phone devices copy them from their DeviceInfo through fromDeviceInfo.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.agent.iphone.iosbridge.IosBridgeDevice;
import com.torlelin.image.agent.remote.RemoteDevice;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;

/**
 * The common attributes of each kind of device.
 */
public class DeviceInfoFactory {

	public static DeviceGenericInfo fromRemoteDevice(RemoteDevice device) {
		CloudServerDeviceInfo details = device.getDeviceDetails();
		// The cloud server's deviceId fills the serial-number slot.
		return new DeviceGenericInfo(details.getDeviceName(), details.getDeviceId(), details.getOs(),
				details.getOsVersion(), details.getModel());
	}

	/**
	 * A remote managed device's info is first refreshed from the cloud server.
	 */
	public static DeviceGenericInfo fromRemoteManagedDevice(ManagedDevice device) {
		DeviceInfo info = device.getDeviceInfo();
		// The update runs before fromDeviceInfo, so the attributes read next are the ones the
		// update left in info.
		DeviceDocumentBuilder.updateFromCloudServer(info.getSerialNumber(), info);
		return fromDeviceInfo(info);
	}

	public static DeviceGenericInfo fromLocalManagedDevice(ManagedDevice device) {
		return fromDeviceInfo(device.getDeviceInfo());
	}

	public static DeviceGenericInfo fromAndroidDevice(AndroidDevice device) {
		IDevice iDevice = device.getIDevice();
		// The same model property fills both the name and the model, and the os is always
		// "android".
		String model = iDevice.getProperty(IDevice.PROP_DEVICE_MODEL);
		return new DeviceGenericInfo(model, device.getSerialNumber(), "android",
				iDevice.getProperty(IDevice.PROP_BUILD_VERSION), model);
	}

	public static DeviceGenericInfo fromIosDevice(IosBridgeDevice device) {
		// The product type fills the model slot, and the os is always "ios".
		return new DeviceGenericInfo(device.getName(), device.getSerialNumber(), "ios", device.getVersion(),
				device.getProductType());
	}

	public static DeviceGenericInfo fromWindowsPhoneDevice(WindowsPhoneDevice device) {
		return fromDeviceInfo(device.getDeviceInfo());
	}

	/**
	 * Shared by the managed and Windows Phone paths, so these all read the same five DeviceInfo
	 * getters.
	 */
	private static DeviceGenericInfo fromDeviceInfo(DeviceInfo info) {
		return new DeviceGenericInfo(info.getName(), info.getSerialNumber(), info.getOs(), info.getOsVersion(),
				info.getModel());
	}
}
