/*
 * Shows a short banner when a segment is finished, built once from the segment name and its time
 * period. Each poll flips the banner between name and goal on a two-second rhythm counted from the
 * first poll. The LED pattern is used only when both segment and top LED settings are on, and the
 * notification lasts eight seconds.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.view.BSegmentBannerView;
import com.ralrevio.common.datatypes.TimePeriod;

public class BNotif_SegmentFinish extends BNotif {
	
	@NonNull
	private final Context	mContext;

	@NonNull
	private final BSegmentBannerView 		mView;
	
	/**
	 * Holds the poll count of the first poll seen. Zero means no poll has been recorded yet.
	 */
	private long 			initalPollCountSec;
	
	@NonNull
	private final BLedManager.BLedCmd 	ledCmd;
	
	BNotif_SegmentFinish(@NonNull Context context, @NonNull String name, @NonNull TimePeriod timePeriod) {
		mContext = context;
		mView = BSegmentBannerView.forSegmentResult(context, name, timePeriod);
		ledCmd = BLedPatternFactory.NAV_FINISH_SEGMENT();
	}

	@Override
	@Nullable
	public View getBannerView() {
		return mView;
	}

	@Override
	public void onPoll(long pollCountSec) {
		if (initalPollCountSec == 0) {
			initalPollCountSec = pollCountSec;
		} else {
			long deltasec = pollCountSec - initalPollCountSec;
			// The first poll only records the start. After that, the banner toggles when the delta
			// is even: starting at 10, toggles happen at 12, 14 and so on.
			if (deltasec % 2 == 0) {
				//every 2 sec
				mView.toggleNameAndGoal();
			}
		}
		super.onPoll(pollCountSec);
	}

	@Override
	BLedManager.BLedCmd getLedCmd() {
		BACfgManager cfgManager = BACfgManager.get();
		if (!cfgManager.isSegmentsLedsEnabled()) return null;
		if (!cfgManager.isTopLedNotif()) return null;

		return ledCmd;
	}
	
	@Override
	long getLifeTimeMs() {
		// The notification lasts 8000 ms, which is four toggles at the two-second rhythm.
		return 8000;
	}

	@Override
	public String toString() {
		return "BNotif_FinishSegment";
	}

}
