package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;

public enum ANTMoxyCommandId {
	
	/** Set Time Command. */
	SET_TIME(0),
	
	/** Sent to signal that a session is starting. */
	START_SESSION(1),
	
	/** Sent to signal that a session is ending. */
	STOP_SESSION(2),
	
	/** Sent to signal a lap. */
	LAP(3),
	
	/**
	 * This code needs 16 bits, more than the one-byte command field ANTMoxyEncoder writes.
	 */
	UNKNOWN(0xFFFF);
	
	@NonNull
	private static final ANTMoxyCommandId[] VALUES = ANTMoxyCommandId.values();
	
	private final int mCode;
	
	private ANTMoxyCommandId(int code) {
		mCode = code;
	}
	
	public int getCode() {
		return mCode;
	}
	
	/**
	 * Unmatched codes give UNKNOWN rather than null.
	 */
	@NonNull
	public static ANTMoxyCommandId fromCode(int code) {
		for (ANTMoxyCommandId value : VALUES) {
			if (value.mCode == code) return value;
		}
		return UNKNOWN;
	}

	/**
	 * @param type the session state command type to convert
	 * @return the corresponding ANT command id
	 */
	@NonNull
	public static ANTMoxyCommandId fromSessionStateCommandType(@NonNull SessionStateControl.SessionStateCommandType type) {
		// A type with no case logs an assertion and falls back to STOP_SESSION, so the caller
		// always gets a command.
		switch (type) {
		case LAP:	return LAP;
		case START:	return START_SESSION;
		case STOP:	return STOP_SESSION;
		}
		Logger.assert_(type.name());
		return STOP_SESSION;
	}

}
