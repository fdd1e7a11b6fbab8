/*
 * Decodes the event reporting that an activity has ended, reading from the shared Decoder. It
 * reads a 32-bit start time, then a one-byte close-reason code, then a one-byte save-state code.
 * If either code is unknown, decoding fails with PacketDecodingError, so every constructed packet
 * has all three fields non-null.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityCloseReason;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySaveState;

public class TXCPE_ActivityEndedPacket extends TXCPE_Packet {

	@NonNull
	private final TimeInstant mStartTime;

	@NonNull
	private final ActivityCloseReason mActivityCloseReason;

	@NonNull
	private final ActivitySaveState mActivitySaveState;

	public TXCPE_ActivityEndedPacket(@NonNull Decoder decoder)
			throws PacketDecodingError {
		super(Type.TXCPE_ActivityEndedPacket);

		// The read order must match the wire layout: start time, then reason, then state. Both
		// codes are read before either one is checked.
		final long startTimeSecondsSinceRef = decoder.uint32();

		final ActivityCloseReason reason = ActivityCloseReason.fromCode(decoder.uint8());
		final ActivitySaveState state = ActivitySaveState.fromCode(decoder.uint8());

		if (reason == null || state == null) {
			// The message holds both decoded values, so the log shows which of them came back
			// null.
			throw new PacketDecodingError(reason + " " + state);
		}

		// The raw seconds are converted to a TimeInstant only after both codes pass the check.
		mStartTime = TimeInstant.fromSecondsSinceRef(startTimeSecondsSinceRef);
		mActivityCloseReason = reason;
		mActivitySaveState = state;
	}

	@NonNull
	public TimeInstant getStartTime() {
		return mStartTime;
	}

	@NonNull
	public ActivityCloseReason getActivityCloseReason() {
		return mActivityCloseReason;
	}

	@NonNull
	public ActivitySaveState getActivitySaveState() {
		return mActivitySaveState;
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityEndedPacket [time=" + mStartTime + " reason=" + mActivityCloseReason + " state=" + mActivitySaveState + "]";
	}

}
