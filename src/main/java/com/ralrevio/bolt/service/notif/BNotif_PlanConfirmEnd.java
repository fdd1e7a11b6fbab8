/*
 * Shows a yes/no confirmation with two lines of text about ending the current plan. The footer's
 * yes action deselects the plan through StdPlanManager and the no action leaves it selected, and
 * both then call update(null, this). The lifetime is Long.MAX_VALUE, so no timer takes it away;
 * only the footer actions end it.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.support.plan.StdPlanManager;

public class BNotif_PlanConfirmEnd extends BNotif {

    @NonNull
    private final View mView;

    /**
     * Footer slots are yes, none and no; onFooterAction handles only yes and no, and returns false
     * for anything else.
     */
    @NonNull
    private final BFooterView.FooterInfo mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NOTIF_YES, BFooterView.FooterAction.NONE, BFooterView.FooterAction.NOTIF_NO);

    BNotif_PlanConfirmEnd(@NonNull Context context) {
        mView = new BNotifView_2Line(context, R.string.ba_notif_End_Plan_q1, R.string.ba_notif_Your_workout_will_continue_to_record)
                .setLine2_Multiline()
                .setLine1_Weight(0.4f);
    }

    @Override
    @NonNull
    public View getView() {
        return mView;
    }

    @Override
    @NonNull
    BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        // Both handled branches return true after update(null, this); the only difference is that
        // yes deselects the plan first.
        switch (footerAction) {

            case NOTIF_YES:
                StdPlanManager.get().deselectPlan();
                update(null, this);
                return true;

            case NOTIF_NO:
                update(null, this);
                return true;

            default:
                return false;
        }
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
    public String toString() {
        return "BNotif_PlanConfirmEnd";
    }

}
