/*
 * Decodes a one-byte workout event code into a BWorkoutEventType and wraps it in a packet. A code
 * with no matching event type, or any exception while reading, is logged and gives null. So every
 * packet returned by decodeEvent holds a valid event type.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;

//═══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════
// BWorkoutEventPacket
//═══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════

public class BWorkoutEventPacket extends BWorkoutPacket {

	@NonNull
	private final static Logger L = new Logger("BWorkoutEventPacket");

	/**
	 * Set once in the constructor and never reassigned.
	 */
	@NonNull
	private final BoltWorkout.BWorkoutEventType mEventType;

	public BWorkoutEventPacket(@NonNull BoltWorkout.BWorkoutEventType eventType) {
		super(Type.BWorkoutEventPacket);
		mEventType = eventType;
	}

	@NonNull
	public BoltWorkout.BWorkoutEventType getEventType() {
		return mEventType;
	}

	@Nullable
	public static BWorkoutEventPacket decodeEvent(@NonNull Decoder decoder) {
		try {
			int eventTypeCode = decoder.uint8();
			// fromCode returns null for an unknown code, which is checked next so the constructor
			// never receives null.
			BoltWorkout.BWorkoutEventType eventType = BoltWorkout.BWorkoutEventType.fromCode(eventTypeCode);
			if (eventType == null) {
				L.e("decodeEvent invalid eventTypeCode", eventTypeCode);
				return null;
			}
			return new BWorkoutEventPacket(eventType);
		} catch (Exception e) {
			L.e("decodeEvent Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		return "BWorkoutEventPacket [" + mEventType + "]";
	}
}
