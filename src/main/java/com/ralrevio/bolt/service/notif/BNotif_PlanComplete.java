/*
 * Announces that a training plan has ended and asks whether to end the ride, with End on the left
 * footer slot and Resume in the middle. The buzzer pattern and LED command are each returned only
 * when the matching plans setting is enabled. End stops the workout and then dismisses; Resume
 * only dismisses. The notification lasts ten seconds.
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

class BNotif_PlanComplete extends BNotif {
    
    /**
     * Static, so every instance shares this one footer description.
     */
    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO = new BFooterView.FooterInfo(BFooterView.FooterAction.END,
            BFooterView.FooterAction.RESUME, BFooterView.FooterAction.NONE);

    @NonNull
    private final BNotifView_2Line mView;

    BNotif_PlanComplete(@NonNull Context context) {
        mView = new BNotifView_2Line(context, R.string.ba_notif_Plan_Ended, R.string.END_RIDE_q) 
                            .setLine2_Multiline().setLine1_Weight(0.4f);
    }

    @Override
    @Nullable
    public View getView() {
        return mView;
    }

    @Override
    @Nullable
    String getBuzzerPattern() {
        // Returning null here suppresses the buzzer while the plans buzzer setting is off.
        if (!BACfgManager.get().isPlansBuzzerEnabled())
            return null;
        
        return "B#1046 S#50 B#0 S#1 B#1318 S#50 B#0 S#1 B#1567 S#50 B#0 S#1 B#2093 S#80 B#0 S#1";
    }

    @Override
    @Nullable
    BFooterView.FooterInfo getFooterInfo() {
        return FOOTER_INFO;
    }

    @Override
    @Nullable
    BLedManager.BLedCmd getLedCmd() {
        // The LED command is gated by its own setting, separately from the buzzer.
        if (!BACfgManager.get().isPlansLedEnabled())
            return null;
        
        return BLedPatternFactory.PLAN_INTERVAL_COMPLETE;
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        switch (action) {
            case END:
                // The workout stops before the notification is dismissed; Resume below skips this
                // step and leaves the session running.
                StdSessionManager.get().stopWorkout(); 
                update(null, this);
                return true;
            case RESUME:
                update(null, this);
                return true;
            // Any other footer action returns false.
            default:
                return false;
        }
    }

    @Override
    long getLifeTimeMs() {
        return 10000;
    }

    @Override
    public String toString() {
        return "BNotif_PlanComplete";
    }

}
