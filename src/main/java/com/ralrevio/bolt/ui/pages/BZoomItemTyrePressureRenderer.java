/*
 * Shows front and rear tyre pressure in one zoom field, read from two fixed instant definitions.
 * refreshData checks which wheels have a source. With both it joins them as front-rear, with only
 * one it shows that wheel, and with neither it falls back to the rear's text.
 */
package com.ralrevio.bolt.ui.pages;

import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Renders TYRE_PRESSURE_FRONT and TYRE_PRESSURE_REAR.
 * <p>
 * If both wheels are available then both pressures are shown, front-rear.
 */
class BZoomItemTyrePressureRenderer extends BZoomItemTitleValueUnitsRenderer {

	@NonNull
	private final static CruxDefn TYRE_PRESSURE_FRONT = CruxDefn.instant(CruxDataType.TYRE_PRESSURE_FRONT, 40);

	@NonNull
	private final static CruxDefn TYRE_PRESSURE_REAR = CruxDefn.instant(CruxDataType.TYRE_PRESSURE_REAR, 40);

	BZoomItemTyrePressureRenderer(@NonNull Parent parent) {
		super(parent);
	}

	@Override
	public void refreshData(@NonNull CruxDefnType cruxDefnType, @NonNull String name) {
		mTitlePaint.setText(name);

		StdValue stdValue_front = StdApp.getValue(TYRE_PRESSURE_FRONT);
		StdValue stdValue_rear = StdApp.getValue(TYRE_PRESSURE_REAR);

		StdFormatter formatter = StdFormatter.get();

		// The wheel choice depends on being sourced, not on having a known reading, so a sourced
		// wheel without a reading still takes its place and shows '--'.
		boolean front = stdValue_front.isSourced();
		boolean rear = stdValue_rear.isSourced();

		String value;

		if (front && rear)
			value = toString(stdValue_front, formatter) + "-" + toString(stdValue_rear, formatter);
		else if (front)
			value = toString(stdValue_front, formatter);
		else
			value = toString(stdValue_rear, formatter);

		setValueText(cruxDefnType, value);
	}

	@NonNull
	private String toString(@NonNull StdValue first, @NonNull StdValue second) {
		if (first.isKnown()) {
			String firstValue = "" + (first.getValue().intValue() + 1);

			if (second.isKnown())
				return firstValue + "/" + second.getValue().intValue();
			else
				return firstValue + "/?";
		} else {
			if (first.isSourced())
				return "--";
			else
				return "n/a";
		}
	}

	/**
	 * Known values use the standard formatting. A value that is sourced but unknown gives '--',
	 * and one that is not sourced gives 'n/a', so with no wheel sourced the field reads 'n/a'.
	 */
	@NonNull
	private static String toString(@NonNull StdValue stdValue, @NonNull StdFormatter formatter) {
		if (stdValue.isKnown()) {
			return stdValue.fmtValue(formatter);
		} else {
			if (stdValue.isSourced())
				return "--";
			else
				return "n/a";
		}
	}
}
