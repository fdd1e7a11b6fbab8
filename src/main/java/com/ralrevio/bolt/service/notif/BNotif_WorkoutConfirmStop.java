/*
 * Asks the user to confirm stopping the live workout, and adds a discard choice when that workout
 * is short. The constructor chooses the footer layout once from the live workout's active
 * duration, so the layout does not change while the notif stays shown. Stopping or discarding goes
 * through StdSessionManager, after which update receives every notif of the confirm-stop,
 * start/resume and pause types, not only this one. NOTIF_NO passes just this notif.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;

/**
 * Notif asking the user to confirm ending the current workout.
 */
class BNotif_WorkoutConfirmStop extends BNotif {

	final View view;
	final BFooterView.FooterInfo footerInfo;

	BNotif_WorkoutConfirmStop(@NonNull Context context) {
		this.view = new BNotifView_2Line(context, R.string.ba_notif_end_ride1, R.string.ba_notif_end_ride2);

		StdSessionWorkout liveWorkout = StdSessionManager.get().getLiveWorkout();

		// Workouts shorter than five minutes can also be discarded
		if ((liveWorkout != null) && (liveWorkout.getActiveDurationMs() < 5 * 60 * 1000)) {
			footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NOTIF_NO,
					BFooterView.FooterAction.DISCARD_WORKOUT, BFooterView.FooterAction.NOTIF_YES);
		} else {
			footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NOTIF_NO,
					BFooterView.FooterAction.NONE, BFooterView.FooterAction.NOTIF_YES);
		}
	}

	@Override
	long getLifeTimeMs() {
		return Long.MAX_VALUE;
	}

	@Override
	public View getView() {
		return view;
	}

	@Nullable
	@Override 
	String getBuzzerPattern() {
		return BACfgManager.get().isBuzzerWorkout()
				? "B#1046 S#20 B#0 S#1 B#3520 S#60 B#0 S#20 B#1046 S#20 B#0 S#1 B#2793 S#80 B#0 B#1046 S#20 B#0 S#1 B#2093 S#80 B#0"
				: null;
	}

	@Override
	BFooterView.FooterInfo getFooterInfo() {
		return footerInfo;
	}

	@Nullable
	@Override
	BLedManager.BLedCmd getLedCmd() {
		return BACfgManager.get().isTopLedWorkout() ? BLedPatternFactory.WORKOUT_CONFIRM_STOP_CMD : null;
	}

	@Override
	boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
		boolean handled = true;
		switch (footerAction) {
		case DISCARD_WORKOUT:
			// In both the discard and the stop cases, the workout is ended before update runs over
			// the gathered notifs.
			StdSessionManager.get().stopWorkoutAndDiscard();
			update(null, getAllNotifs(BNotif_WorkoutConfirmStop.class,
					BNotif_WorkoutStartResume.class,
					BNotif_WorkoutPause.class));
			break;
		case NOTIF_NO:
			update(null, this);
			break;
		case NOTIF_YES:
			StdSessionManager.get().stopWorkout();
			update(null, getAllNotifs(BNotif_WorkoutConfirmStop.class,
					BNotif_WorkoutStartResume.class,
					BNotif_WorkoutPause.class));
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public String toString() {
		return "BNotif_WorkoutConfirmStop";
	}

}
