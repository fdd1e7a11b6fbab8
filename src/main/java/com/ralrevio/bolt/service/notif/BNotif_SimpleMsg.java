/*
 * Shows a dismissable two-line message with caller-supplied text, first-line weight and lifetime.
 * The values are stored so refreshView can write all three back into the view.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

class BNotif_SimpleMsg extends BNotif_Dismiss {

	@NonNull
	final BNotifView_2Line 	view;

	@NonNull
	Object 					line1;

	@NonNull
	Object 					line2;

	/**
	 * Stored so refreshView can re-apply the weight along with the text.
	 */
	final float				line1Weight;
	
	final long				lifeMs;
	
	BNotif_SimpleMsg(@NonNull Context context, @NonNull Object line1, @NonNull Object line2, float line1Weight, long lifeMs) {
		this.line1 = line1;
		this.line2 = line2;
		this.line1Weight = line1Weight;
		this.lifeMs = lifeMs;
		view = new BNotifView_2Line(context, line1, line2).setLine1_Weight(line1Weight);
	}

	@Override
	public View getView() {
		return view;
	}
	
	@Override
	public void refreshView() {
		view.setLine1_Text(line1);
		// The weight is set again on every refresh, not only in the constructor.
		view.setLine1_Weight(line1Weight);
		view.setLine2_Text(line2);
	}

	@Override
	long getLifeTimeMs() {
		// Returns the lifetime in milliseconds given by the caller.
		return lifeMs;
	}
	
	@Override
	public String toString() {
		return "BNotif_2Line";
	}

}
