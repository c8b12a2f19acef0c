package com.torlelin.device;

/**
 * A device added to the agent, with its reservation status.
 */
public class ManagedDevice {

	private final DeviceInfo deviceInfo;
	private final String category;
	private final boolean audioSupport;
	private final ReservationStatus reservationStatus;

	public ManagedDevice(DeviceInfo deviceInfo, String category, boolean audioSupport,
			ReservationStatus reservationStatus) {
		this.deviceInfo = deviceInfo;
		this.category = category;
		this.audioSupport = audioSupport;
		this.reservationStatus = reservationStatus;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public String getCategory() {
		return category;
	}

	public boolean getAudioSupport() {
		return audioSupport;
	}

	public ReservationStatus getReservationStatus() {
		return reservationStatus;
	}

	/**
	 * Reserved, and so held for this agent's user; the flag is the caller's wish for a fresh status,
	 * which a managed device always has.
	 */
	public boolean isReservedToYou(boolean refresh) {
		return reservationStatus == ReservationStatus.Reserved;
	}
}
