/*
 * Lists the display page types, each with a numeric code used in the binary and JSON forms. It
 * answers per-type questions: whether a page may be deleted, disabled or edited, and how many
 * fields it shows on a given device. fromCode maps codes back through a lookup table that is built
 * once at class load, and that build also rejects duplicate codes.
 */
package com.ralrevio.crux.display;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

public enum CruxDisplayPageType {

	/**
	 * Codes are neither in declaration order nor contiguous: 7, 23 and 24 belong to no constant,
	 * so fromCode returns null for them.
	 */
	WORKOUT(0),
	LAP(1),
	CLIMB(2),
	MAP(3),
	KICKR(4),
	PLANNED_WORKOUT(15),
	ZOOM(5),
	GRAPH(6),
	SEGMENT(8),
	MINI_WORKOUT(9),
	MINI_LAP(10),
	MINI_CADENCE(11),
	MINI_HEARTRATE(12),
	MINI_CALORIES(13),
	MINI_CUSTOM(14),
	RNNR_WORKOUT(16),
	RNNR_CADENCE(17),
	RNNR_LAP(18),
	RNNR_CLIMB(19),
	RNNR_HEARTRATE(20),
	RNNR_POWER(21),
	RNNR_CUSTOM(22), 
	ELEMNT_PEDAL_MONITOR(25),
	;
	
	@NonNull
	public static final CruxDisplayPageType[] VALUES = CruxDisplayPageType.values();
	
	/**
	 * Must be declared before the static block below, which fills it; if declared after, the block
	 * would still see it as null.
	 */
	@NonNull 
	private static SparseArray<CruxDisplayPageType> CODE_LOOKUP = new SparseArray<>();
	
	static {
		for (CruxDisplayPageType v : VALUES) {
			// A repeated code stops class initialisation with AssertionError, so a clash shows up
			// as soon as the enum is first used.
			if (CODE_LOOKUP.indexOfKey(v.code) >= 0) {
				throw new AssertionError("Non unique code");
			}
			CODE_LOOKUP.put(v.code, v);
		}
	}

	private final int code;

	private CruxDisplayPageType(int code) {
		this.code = code;
	}
	
	/**
	 * Only ZOOM, MINI_CUSTOM and RNNR_CUSTOM can be deleted. Every constant has a case here and in
	 * the three methods below, so the trailing assert and default return are reached only by a
	 * constant added without a case.
	 */
	public boolean canDelete() {
		switch (this) {
		case WORKOUT:
		case LAP:
		case CLIMB:
		case MAP:
		case KICKR:
		case GRAPH:
		case SEGMENT:
		case PLANNED_WORKOUT:
		case ELEMNT_PEDAL_MONITOR:
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:	
		case MINI_HEARTRATE:
		case MINI_CALORIES:
		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
			return false;
		case ZOOM:
		case MINI_CUSTOM:
		case RNNR_CUSTOM:
			return true;
		}
		Logger.assert_(this);
		return false;
	}
	
	/**
	 * False only for KICKR, SEGMENT and PLANNED_WORKOUT.
	 */
	public boolean canDisable() {
		switch (this) {
		case WORKOUT:
		case LAP:
		case CLIMB:
		case MAP:
		case GRAPH:
		case ELEMNT_PEDAL_MONITOR:
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:	
		case MINI_HEARTRATE:
		case MINI_CALORIES:
		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
		case ZOOM:
		case MINI_CUSTOM:
		case RNNR_CUSTOM:
			return true;
		case KICKR:
		case SEGMENT:
		case PLANNED_WORKOUT:
			return false;
		}
		Logger.assert_(this);
		return false;
	}
	
	/**
	 * False for SEGMENT and every MINI_ type except MINI_CUSTOM.
	 */
	public boolean canEdit() {
		switch (this) {
		case WORKOUT:
		case LAP:
		case CLIMB:
		case MAP:
		case KICKR:
		case GRAPH:
		case PLANNED_WORKOUT:
		case ELEMNT_PEDAL_MONITOR:
		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
		case ZOOM:
		case MINI_CUSTOM:
		case RNNR_CUSTOM:
			return true;
		case SEGMENT:
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:	
		case MINI_HEARTRATE:
		case MINI_CALORIES:
			return false;
		}
		Logger.assert_(this);
		return false;
	}

	/** 
	 * @return the maximum number of fields shown on this page type for the given device type
	 */
	public int getMaxFields(@NonNull CruxBoltType cruxBoltType) {
		// Bolt devices get fewer fields on MAP, ELEMNT_PEDAL_MONITOR, WORKOUT, LAP and ZOOM pages.
		// GRAPH returns 0, so such a page displays none of its fields.
		switch (this) {
		case CLIMB:
			return 7;
		case ELEMNT_PEDAL_MONITOR:
			return cruxBoltType.isBolt() ? 4 : 6;
		case GRAPH:
			return 0;
		case KICKR:
			return 4;
		case LAP:
		case WORKOUT:
		case ZOOM:
			return cruxBoltType.isBolt() ? 9 : 11;
		case MAP:
			return cruxBoltType.isBolt() ? 4 : 6;
		case MINI_CADENCE:
		case MINI_CALORIES:
		case MINI_HEARTRATE:
		case MINI_LAP:
		case MINI_WORKOUT:
			return 3;
		case MINI_CUSTOM:
			return 3;
		case PLANNED_WORKOUT:
			return 8;
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_POWER:
		case RNNR_WORKOUT:
		case RNNR_CUSTOM:
			return 5;
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
			return 2;
		case SEGMENT:
			return 7;
		}
		Logger.assert_(this);
		return 0;
	}

	public int getCode() {
		return code;
	}

	public boolean isClimb() {
		return this == CLIMB;
	}

	public boolean isElemntPedalMonitor() {
		return this == ELEMNT_PEDAL_MONITOR;
	}

	public boolean isKickr() {
		return this == KICKR;
	}

	public boolean isLap() {
		return this == LAP;
	}

	public boolean isMap() {
		return this == MAP;
	}

	public boolean isPlannedWorkout() {
		return this == PLANNED_WORKOUT;
	}

	public boolean isSegment() {
		return this == SEGMENT;
	}

	public boolean isWorkout() {
		return this == WORKOUT;
	}

	@Nullable
	public static CruxDisplayPageType fromCode(int code) {
		return CODE_LOOKUP.get(code);
	}
}
