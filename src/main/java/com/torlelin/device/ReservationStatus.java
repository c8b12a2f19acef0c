/*
 * Reservation states of a managed device; only Reserved counts as held for this agent's user.
 */
package com.torlelin.device;

public enum ReservationStatus {
	Reserved, Unreserved, Offline
}
