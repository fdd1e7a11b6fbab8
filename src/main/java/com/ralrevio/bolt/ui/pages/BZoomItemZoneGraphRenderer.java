/*
 * Draws a zoom-page tile with a title line above a zone graph, where the graph shows accumulated
 * time in each heart-rate or power zone. refreshData stores the title and chooses a branch from
 * the definition type. That branch reads each zone's workout-long value through getTizMs and
 * pushes the values into the shared BZoneGraphView. draw then lays out the title and the graph
 * from the current canvas size. The graph draws only what the last setZones call gave it, so
 * refreshData must run before draw shows real data.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.ui.fragment.BMenuItemZoneGraph;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

public class BZoomItemZoneGraphRenderer extends BZoomItemRenderer {

	/**
	 * Each definition accumulates one heart-rate zone's time over the whole workout, and
	 * refreshDataHr reads all five in zone order.
	 */
	@NonNull
	private static final CruxDefn HR1 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR1);
	@NonNull
	private static final CruxDefn HR2 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR2);
	@NonNull
	private static final CruxDefn HR3 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR3);
	@NonNull
	private static final CruxDefn HR4 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR4);
	@NonNull
	private static final CruxDefn HR5 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR5);

	/**
	 * The power definitions are read in the same way, but only the first six are always read;
	 * seven and eight are read only when the earlier zones have data.
	 */
	@NonNull
	private static final CruxDefn PWR1 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR1);
	@NonNull
	private static final CruxDefn PWR2 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR2);
	@NonNull
	private static final CruxDefn PWR3 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR3);
	@NonNull
	private static final CruxDefn PWR4 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR4);
	@NonNull
	private static final CruxDefn PWR5 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR5);
	@NonNull
	private static final CruxDefn PWR6 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR6);
	@NonNull
	private static final CruxDefn PWR7 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR7);
	@NonNull
	private static final CruxDefn PWR8 = CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR8);
	
	@NonNull
    final BBounds mTitleBounds = new BBounds();
	@NonNull
    final BTextPaint mTitlePaint = new BTextPaint(2, 8);
	/**
	 * Reset from the canvas at the start of every draw and then narrowed in place, so by the time
	 * it reaches the graph view its top edge lies below the title.
	 */
	@NonNull
    final BBounds mCanvasBounds = new BBounds();
	
	@NonNull
	private final BMenuItemZoneGraph.BZoneGraphView mBZoneGraphView;
	
	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	BZoomItemZoneGraphRenderer(@NonNull Context context, @NonNull BZoomItemRenderer.Parent parent) {
		super(parent);
		mBZoneGraphView = new BMenuItemZoneGraph.BZoneGraphView(context);
	}
	
	// ----------------------------------------------------------------------
	// BZoomItemRenderer
	// ----------------------------------------------------------------------
	
	@Override
	void draw(@NonNull Canvas canvas) {
		
        final double height = canvas.getHeight();
        
        // Vertical padding is 8% of the height, capped at 7 px: a 50 px canvas gives 4, a 200 px
        // canvas gives 16, capped to 7.
        final int vPadding = Math.min((int) (0.08 * height), 7);
        
        mCanvasBounds.set(canvas).addPadd(5, vPadding, 5, vPadding + 3);
        
        // The title takes 20% of the height, capped at 15 px, so a 50 px canvas gets a 10 px
        // title.
        final int titleHeight = Math.min((int) (0.2 * height), 15); 
        mTitleBounds.set(mCanvasBounds).setH(titleHeight).drawText(canvas, mTitlePaint);
        
        // addT pushes the top down past the title and one more padding step, and the graph draws
        // in what remains.
        mBZoneGraphView.draw(canvas, mCanvasBounds.addT(titleHeight + vPadding));
	}
	
	@Override
	void refreshData(@NonNull CruxDefnType cruxDefnType, @NonNull String title) {

		mTitlePaint.setText(title);
		
		final BZoomItemRenderer.Parent parent = getParent();
		
		switch (cruxDefnType) {
		case HEARTRATE_TIZ_VISUAL:
			refreshDataHr(parent);
			break;
		case POWER_TIZ_VISUAL:
			refreshDataPwr(parent);
			break;
		default:
			// Any other definition type only raises an assertion with its name, and the graph
			// keeps its previous zones.
			Hockey.assert_("" + cruxDefnType.name());
			break;
		}
	}

	private void refreshDataHr(@NonNull BZoomItemRenderer.Parent parent) {
		final int hr1 = getTizMs(parent, HR1, 0);
		final int hr2 = getTizMs(parent, HR2, 0);
		final int hr3 = getTizMs(parent, HR3, 0);
		final int hr4 = getTizMs(parent, HR4, 0);
		final int hr5 = getTizMs(parent, HR5, 0);
		mBZoneGraphView.setZones(hr1, hr2, hr3, hr4, hr5);
	}
	
	private void refreshDataPwr(@NonNull BZoomItemRenderer.Parent parent) {
		
		final int pwr1 = getTizMs(parent, PWR1, 0);
		final int pwr2 = getTizMs(parent, PWR2, 0);
		final int pwr3 = getTizMs(parent, PWR3, 0);
		final int pwr4 = getTizMs(parent, PWR4, 0);
		final int pwr5 = getTizMs(parent, PWR5, 0);
		final int pwr6 = getTizMs(parent, PWR6, 0);
		
		// With no time in the first six zones, setZones is not called, so the graph keeps whatever
		// it showed before.
		final int total = pwr1 + pwr2 + pwr3 + pwr4 + pwr5 + pwr6;
		
		if (total > 0) {
			// Zones seven and eight default to -1 so that an unknown value can be told apart from
			// a real zero. A known 0 still counts, and the zone count is 6, 7 or 8 depending on
			// how many known values follow.
			final int pwr7 = getTizMs(parent, PWR7, -1);
			if (pwr7 >= 0) {
				final int pwr8 = getTizMs(parent, PWR8, -1);
				if (pwr8 >= 0) {
					mBZoneGraphView.setZones(pwr1, pwr2, pwr3, pwr4, pwr5, pwr6, pwr7, pwr8);
				} else {
					mBZoneGraphView.setZones(pwr1, pwr2, pwr3, pwr4, pwr5, pwr6, pwr7);
				}
			} else {
				mBZoneGraphView.setZones(pwr1, pwr2, pwr3, pwr4, pwr5, pwr6);
			}
		}
	}
	
	private static int getTizMs(@NonNull BZoomItemRenderer.Parent parent, @NonNull CruxDefn cruxDefn, int defValue) {
		final StdValue value = StdApp.getValue(cruxDefn);
		final StdValue.Known valueKnown = value.asKnown(false);
		// asKnown returns null for an unknown value, which yields defValue. Otherwise the double
		// is rounded to the nearest whole number before the int cast, so 1499.6 becomes 1500.
		return (valueKnown != null) ? (int) Math.round(valueKnown.getValue().doubleValue()) : defValue;
	}

}
