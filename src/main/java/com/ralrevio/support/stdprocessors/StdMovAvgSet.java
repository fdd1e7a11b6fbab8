/*
 * Maps CruxDataTypes to their moving-average periods in milliseconds, keeping the argument order,
 * and builds a MovAvgSet from those periods. A type that reports a period of -1 is flagged through
 * Logger.assert_.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.MovAvgSet;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Utility class to help determine the MA period from a set of CruxDataType(s)
 */
public class StdMovAvgSet {

	public static MovAvgSet fromCruxDataTypes(@NonNull CruxDataType...cruxDataTypes) {
		int[] ids = new int[cruxDataTypes.length];
		for (int i = 0; i < cruxDataTypes.length; i++) {
			CruxDataType cruxDataType = cruxDataTypes[i];
			int maPeriodMs = cruxDataType.getMaPeriodMs();
			if (maPeriodMs == -1) {
				Logger.assert_("Invalid cruxDataType " + cruxDataType);
			}
			ids[i] = maPeriodMs;
		}
		return MovAvgSet.fromMs(ids);
	}
}
