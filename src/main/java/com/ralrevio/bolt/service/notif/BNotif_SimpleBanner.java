/*
 * Shows a single-line banner with caller-supplied content and lifetime. It provides no full view,
 * so only the banner is shown. refreshView writes the stored line back into the view.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class BNotif_SimpleBanner extends BNotif {
	
	@NonNull
	final BNotifView_1Line 	view;

	/**
	 * Kept so refreshView can re-apply it. It is typed as Object, so it can be passed straight to
	 * the one-line view.
	 */
	@NonNull
	Object 					line1;
	
	final long				lifeMs;
	
	BNotif_SimpleBanner(@NonNull Context context, @NonNull Object line1, long lifeMs) {
		this.line1 = line1;
		this.lifeMs = lifeMs;
		view = new BNotifView_1Line(context, line1);
	}

	@Override
	@Nullable
	public View getBannerView() {
		return view;
	}
	
	@Override
	public void refreshView() {
		view.setLine1(line1);
	}

	@Override
	long getLifeTimeMs() {
		return lifeMs;
	}

	@Override
	public View getView() {
		// Returns null so this notification has no full-screen view, only the banner.
		return null;
	}

	@Override
	public String toString() {
		return "BNotif_1Line";
	}

}
