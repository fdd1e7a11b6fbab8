/*
 * Carries the front and rear gear status of a shifting system as an immutable pair. Either side
 * may be null when its status was not received. hasGearStatus and getStatus pick the side by
 * GearType, and both throw AssertionError for any GearType other than FRONT or REAR.
 */
package com.ralrevio.connector.packets.shifting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.GearSelection.GearStatus;
import com.ralrevio.connector.capabilities.GearSelection.GearType;
import com.ralrevio.connector.packets.Packet;

public class GearSelectionPacket extends Packet {

	@Nullable
	private final GearStatus mGearStatusFront;
	@Nullable
	private final GearStatus mGearStatusRear;

	/**
	 * Null is accepted for either side and means that side's status was not received, so
	 * hasGearStatus reports false for it.
	 */
	public GearSelectionPacket(@Nullable GearStatus gearStatusFront,
			@Nullable GearStatus gearStatusRear) {
		super(Type.GearSelectionPacket);
		mGearStatusFront = gearStatusFront;
		mGearStatusRear = gearStatusRear;
	}

	/**
	 * @return whether the given gear status was received
	 */
	public boolean hasGearStatus(@NonNull GearType gear) {
		switch (gear) {
		case FRONT:
			return mGearStatusFront != null;
		case REAR:
			return mGearStatusRear != null;
		default:
			// Guards against any GearType value beyond FRONT and REAR reaching this switch.
			throw new AssertionError(gear.name());
		}
	}

	/**
	 * @return the given gear status
	 */
	@Nullable
	public GearStatus getStatus(@NonNull GearType gear) {
		switch (gear) {
		case FRONT:
			return mGearStatusFront;
		case REAR:
			return mGearStatusRear;
		default:
			// Same guard as in hasGearStatus, so the two methods accept the same set of GearType
			// values.
			throw new AssertionError(gear.name());
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GearSelectionPacket{");
		sb.append("front=").append(mGearStatusFront);
		sb.append(", rear=").append(mGearStatusRear);
		sb.append('}');
		return sb.toString();
	}

}
