/*
 * Shows that the workout is paused, with a second line that tells an auto pause apart from a
 * manual pause. Among the footer actions only PAGE is handled, and STOP and RESUME return false,
 * so this notif does not consume them. Either the up or the down button passes this notif to
 * update and reports the press as handled. Buzzer and LED signals follow the BACfgManager workout
 * options and are null when those options are off.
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
 * Notif displayed when a user has paused a workout.
 */
class BNotif_WorkoutPause extends BNotif {

	final BNotifView_2Line view;
	final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.STOP,
			BFooterView.FooterAction.RESUME, BFooterView.FooterAction.PAGE);

	BNotif_WorkoutPause(@NonNull Context context,
			boolean isAutoPaused) {
		if (isAutoPaused) {
			this.view = new BNotifView_2Line(context, 
					R.string.ba_notif_ride, 
					R.string.ba_notif_auto_paused);
		} else {
			this.view = new BNotifView_2Line(context, 
					R.string.ba_notif_ride, 
					R.string.ba_notif_paused);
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
		// This is the same buzzer pattern as the confirm-stop notif uses.
		return BACfgManager.get().isBuzzerWorkout()
				? "B#1046 S#20 B#0 S#1 B#3520 S#60 B#0 S#20 B#1046 S#20 B#0 S#1 B#2793 S#80 B#0 B#1046 S#20 B#0 S#1 B#2093 S#80 B#0"
				: null;
	}

	@Override
	public boolean onUpDnButtonPressed(boolean isUpButton) {
		// isUpButton is ignored, so both buttons act the same.
		update(null, this);
		return true;
	}

	@Override
	BFooterView.FooterInfo getFooterInfo() {
		return footerInfo;
	}

	@Nullable
	@Override
	BLedManager.BLedCmd getLedCmd() {
		return BACfgManager.get().isTopLedWorkout() ? BLedPatternFactory.WORKOUT_PAUSE_CMD : null;
	}

	@Override
	boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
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
		return "BNotif_WorkoutPause";
	}

}
