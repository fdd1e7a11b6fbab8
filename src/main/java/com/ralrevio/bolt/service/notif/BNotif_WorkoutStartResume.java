/*
 * Announces that the workout has started or resumed, as chosen by the constructor's flag, and has
 * a lifetime of 2000 ms, which is two seconds. The footer offers LAP, PAUSE and PAGE. Only PAGE is
 * handled here, by passing this notif to update, and LAP and PAUSE return false unconsumed. Buzzer
 * and LED signals are returned only when the matching BACfgManager workout options are on.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.pages.BFooterView;

/**
 * Notif displayed when a workout has just started or has just resumed after being paused.
 */
class BNotif_WorkoutStartResume extends BNotif {

	final View view;
	final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.LAP,
			BFooterView.FooterAction.PAUSE, BFooterView.FooterAction.PAGE);

	BNotif_WorkoutStartResume(@NonNull Context context, boolean startedOnly) {
		// startedOnly true selects the started text and false selects the resumed text, with the
		// same first line in both cases.
		if (startedOnly) {
			this.view = new BNotifView_2Line(context, 
					R.string.ba_notif_ride, 
					R.string.ba_notif_started);
		} else {
			this.view = new BNotifView_2Line(context, 
					R.string.ba_notif_ride, 
					R.string.ba_notif_resumed);
		}
	}

	@Override
	long getLifeTimeMs() {
		return 2000L;
	}

	@Override
	public View getView() {
		return view;
	}

	@Nullable
	@Override 
	String getBuzzerPattern() {
		return BACfgManager.get().isBuzzerWorkout()
				? "B#1046 S#20 B#0 S#1 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2093 S#20 B#0 S#5 B#1046 S#20 B#0 S#1 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2794 S#60 B#0 S#90 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2794 S#60 B#0"
				: null;
	}

	@Override
	BFooterView.FooterInfo getFooterInfo() {
		return footerInfo;
	}

	@Nullable
	@Override
	BLedManager.BLedCmd getLedCmd() {
		return BACfgManager.get().isTopLedWorkout() ? BLedPatternFactory.WORKOUT_START_RESUME_CMD : null;
	}

	@Override
	boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
		// handled starts false, so any action other than PAGE falls through unconsumed.
		boolean handled = false;
		switch (footerAction) {
		case PAGE:
			update(null, this);
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}


	@Override
	public String toString() {
		return "BNotif_WorkoutStartResume";
	}

}
