/*
 * Runs a three-second countdown banner before the plan is set active again. The start time is
 * taken at construction. Each refreshView recomputes the seconds left from elapsed uptime and
 * passes them to BNotif_PlanPreResumeView. At zero it posts a task that removes this notification
 * and then calls BPlanManager.setActive(true).
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.service.plan.BPlanIntervalStrings;
import com.ralrevio.bolt.service.plan.BPlanManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.threading.Handler;

public class BNotif_PlanPreResume extends BNotif {

    @NonNull
    private final BNotif_PlanPreResumeView mView;

    /**
     * Taken when the object is created, so the countdown runs from construction, not from first
     * display.
     */
    private final long mTimeMs = TimePeriod.upTimeMs();

    BNotif_PlanPreResume(@NonNull Context context, @Nullable BPlanIntervalStrings strings, boolean up) {
        mView = new BNotif_PlanPreResumeView(context, strings, up);
        // Shows 3 before any refreshView has run.
        mView.setValues(3);
    }

    @Override
    @Nullable
    public View getBannerView() {
        return mView;
    }

    @Override
    public void refreshView() {
        super.refreshView();

        // Elapsed time is rounded to the nearest second: 1400 ms gives 3 - 1 = 2, and 2600 ms
        // gives 3 - 3 = 0.
        int remainingDouble = 3 - (int) Math.round(TimePeriod.upTimeElapsedMs(mTimeMs) / 1000.0);
        mView.setValues(remainingDouble);

        if (remainingDouble == 0) {
            // Time up - Resume plan and remove notif
            new Handler("BNotif_PlanPreResume").post(new Runnable() {
                @Override
                public void run() {
                    BNotifManager.get().removePlanPreResume();
                    BPlanManager.get().setActive(true);
                }
            });
        }
    }

    @Override
    @Nullable
    BLedManager.BLedCmd getLedCmd() {
        // The interval-complete LED pattern is used only while the plans LED setting is on.
        return BACfgManager.get().isPlansLedEnabled() ? BLedPatternFactory.PLAN_INTERVAL_COMPLETE : null;
    }

    @Override
    long getLifeTimeMs() {
        // 5000 ms is longer than the 3 s countdown, which leaves room for the refresh that reaches
        // zero.
        return 5000;
    }

    @Override
    public String toString() {
        return "BNotif_PlanPreResume";
    }

}
