/*
 * BNotif_Dismiss subclass that shows the plan-loaded text as one multiline line, plays a fixed
 * buzzer pattern and expires after 5000 ms. Unlike the plan interval notifications, its pattern
 * does not depend on a configuration setting.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

class BNotif_PlanSelectedFromBxCA extends BNotif_Dismiss {

    @NonNull
    private final View mView;

    BNotif_PlanSelectedFromBxCA(@NonNull Context context) {
        // The view is built once here and the same instance is returned from every getView call.
        mView = new BNotifView_1Line(context, R.string.ba_notif_Plan_Loaded).setMultiline();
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

    @NonNull
    @Override
    public String toString() {
        return "BNotif_PlanSelectedFromBxCA";
    }
}
