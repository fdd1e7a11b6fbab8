/*
 * Signals the start of a segment with a one-line "go" view, a fixed buzzer pattern and an LED
 * command. The LED command is used only when both the segment-LED and top-LED settings are on. It
 * builds on the dismissable notification base and lasts three seconds.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;

public class BNotif_SegmentStart extends BNotif_Dismiss {
	
	@NonNull
	final BLedManager.BLedCmd 	ledCmd;

	/**
	 * Built once in the constructor with a fixed string resource, so it has nothing to refresh.
	 */
	final View 		view;
	
	BNotif_SegmentStart(@NonNull Context context) {
		ledCmd = BLedPatternFactory.NAV_ON_SEGMENT();
		view = new BNotifView_1Line(context, R.string.ba_notif_go);
	}

	@Override
	@Nullable
	public View getView() {
	    return view;
	}
	
	@Override
	BLedManager.BLedCmd getLedCmd() {
		// Returns null unless both LED settings are on. The buzzer pattern below does not depend
		// on these settings.
		BACfgManager cfgManager = BACfgManager.get();
		if (!cfgManager.isSegmentsLedsEnabled()) return null;
		if (!cfgManager.isTopLedNotif()) return null;

		return ledCmd;
	}

	@Override
	@Nullable
	String getBuzzerPattern() {
		// A fixed pattern string, returned unchanged on every call.
		return "B#1046 S#20 B#0 S#1 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2093 S#20 B#0 S#5 B#1046 S#20 B#0 S#1 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2794 S#60 B#0 S#90 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2794 S#60 B#0";
	}
	
	@Override
	long getLifeTimeMs() {
		// Lasts 3000 ms.
		return 3000;
	}

	@Override
	public String toString() {
		return "BNotif_StartSegment";
	}

}
