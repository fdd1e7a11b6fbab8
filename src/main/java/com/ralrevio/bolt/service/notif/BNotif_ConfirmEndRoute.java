/*
 * Prompt asking whether to end the selected route, with Yes on the left and No on the right, the
 * reverse of the other yes/no prompts here. Yes cancels the route through BRouteManager. Both
 * answers then call update(null, this). It also supplies a buzzer pattern and the largest possible
 * lifetime.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.ui.pages.BFooterView;

public class BNotif_ConfirmEndRoute extends BNotif {

    @NonNull
    private final View mView;

    @NonNull
    @Override
    public View getView() {
        return mView;
    }

    @NonNull
    private final BFooterView.FooterInfo mFooterInfo = new BFooterView.FooterInfo(
            BFooterView.FooterAction.NOTIF_YES,
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NOTIF_NO);

    @NonNull
    @Override
    BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    BNotif_ConfirmEndRoute(@NonNull Context context) {
        mView = new BNotifView_2Line(context,
                R.string.ba_notif_End_Route_q,
                R.string.ba_notif_Your_workout_will_continue_to_record)
                .setLine2_Multiline()
                .setLine1_Weight(0.4f);
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        // handled starts as true and only the default branch clears it, so Yes and No return true
        // and every other action returns false.
        boolean handled = true;
        switch (footerAction) {
            case NOTIF_YES:
                BRouteManager.get().cancelSelectedRoute();
                update(null, this);
                break;
            case NOTIF_NO:
                update(null, this);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    String getBuzzerPattern() {
        return "B#1318 S#50 B#0 " +
                "S#5 B#1244 S#50 B#0 " +
                "S#5 B#1318 S#100 B#0";
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_ConfirmEndRoute";
    }
}
