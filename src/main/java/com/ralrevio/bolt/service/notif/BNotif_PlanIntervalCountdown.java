/*
 * Wraps a BNotif_PlanIntervalCountdownView as the banner view of a notification with no practical
 * time limit. The owner keeps the same notification and pushes new countdown values through
 * setValues, which forwards them unchanged to the view. The view keeps its earlier strings and
 * direction when null is passed for them.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.service.plan.BPlanIntervalStrings;

public class BNotif_PlanIntervalCountdown extends BNotif {

    @NonNull
    private BNotif_PlanIntervalCountdownView mView;

    public BNotif_PlanIntervalCountdown(@NonNull Context context, int durationSec, double distance, @Nullable BPlanIntervalStrings strings, @Nullable Boolean up) {
        // The view's constructor already runs setValues, so the banner has content before the
        // first call to setValues here.
        mView = new BNotif_PlanIntervalCountdownView(context, durationSec, distance, strings, up);
    }

    @Override
    @Nullable
    public View getBannerView() {
        return mView;
    }

    public void setValues(int durationSec, double distance, @Nullable BPlanIntervalStrings strings, @Nullable Boolean up) {
        mView.setValues(durationSec, distance, strings, up);
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_PlanIntervalCountdown";
    }

}
