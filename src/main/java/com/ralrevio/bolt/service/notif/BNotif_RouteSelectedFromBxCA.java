/*
 * Dismissable notification saying a route was loaded. It shows a single string in a one-line view
 * switched to multiline, always returns the same buzzer pattern with no settings check, and lasts
 * 5000 ms.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

class BNotif_RouteSelectedFromBxCA extends BNotif_Dismiss {

    @NonNull
    private final View mView;

    BNotif_RouteSelectedFromBxCA(@NonNull Context context) {
        // setMultiline is chained onto the constructor, so the stored view already allows the text
        // to wrap.
        mView = new BNotifView_1Line(context, R.string.ba_notif_Route_Loaded).setMultiline();
    }

    @Override
    @NonNull
    public View getView() {
        return mView;
    }

    @Override
    @NonNull
    String getBuzzerPattern() {
        return "B#1046 S#50 B#0 S#1 B#1318 S#50 B#0 S#1 B#1567 S#50 B#0 S#1 B#2093 S#80 B#0 S#1";
    }

    @Override
    long getLifeTimeMs() {
        return 5000;
    }

    @Override
    @NonNull
    public String toString() {
        return "BNotif_RouteSelectedFromBxCA";
    }
}
