/*
 * Tells the user that a sensor upgrade is needed. It shows a two-line view with a fixed title and
 * caller-supplied detail, an error LED flash that does not depend on settings, and a buzzer
 * pattern. The footer offers dismiss in the middle and a "more" action on the right. It has no
 * finite lifetime, so it stays until a footer action or the caller removes it.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;

class BNotif_SensorUpgrade extends BNotif_Dismiss {
	
	/**
	 * Built once per instance, and getFooterInfo returns the same object on every call.
	 */
	final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
			BFooterView.FooterAction.NOTIF_DISMISS, BFooterView.FooterAction.SENSOR_UPGRADE_MORE);
	
	final View view;
	
	public BNotif_SensorUpgrade(@NonNull Context context, @NonNull String line2) {
		// The title line gets weight 0.7, passed to the two-line view.
		view = new BNotifView_2Line(context, R.string.ba_notif_sensor_upgrade_required_title, line2).setLine1_Weight(0.7f);
	}
	
	@Override
	@NonNull
	public BFooterView.FooterInfo getFooterInfo() {
		return footerInfo;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	BLedManager.BLedCmd getLedCmd() {
		return BLedPatternFactory.ERROR_FLASH_CMD;
	}

	@Override
	boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
		switch (action) {
		case SENSOR_UPGRADE_MORE:
			// The "more" action passes null and this notification to the inherited update but
			// returns false, so the action is not reported as consumed. All other actions are left
			// to the superclass.
			update(null, this);
			return false;
		}
		return super.onFooterAction(action);
	}

	@Override
	String getBuzzerPattern() {
		return "B#1479 S#50 B#0 S#5 B#1567 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";
	}
	
	@Override
	long getLifeTimeMs() {
		// Long.MAX_VALUE means it does not expire on its own.
		return Long.MAX_VALUE;
	}

	@Override
	public String toString() {
		return "BNotif_SensorUpgrade";
	}

}
