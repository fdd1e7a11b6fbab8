/*
 * Dismissable route warning that shows one multiline string resource. It plays a fixed buzzer
 * pattern and reports Long.MAX_VALUE as its lifetime.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

class BNotif_ReverseRouteWarning extends BNotif_Dismiss {

    @NonNull
    private final BNotifView_MultilineText view;

    BNotif_ReverseRouteWarning(@NonNull Context context) {
        view = new BNotifView_MultilineText(context, R.string.ba_notif_reverse_route_warning);
    }

    @Override
    @NonNull
    public View getView() {
        return view;
    }

    @Override
    String getBuzzerPattern() {
        return "B#1318 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    @NonNull
    public String toString() {
        return "BNotif_ReverseRouteWarning";
    }
}
