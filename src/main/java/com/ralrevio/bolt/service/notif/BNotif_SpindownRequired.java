/*
 * Offers, for one sensor, a choice between starting its spindown and skipping it to start the
 * workout. The constructor builds a two-line view from the sensor's display name and a string
 * resource, and keeps the sensor so that a later footer action can open the spindown page for it.
 * The view and the footer info are fixed at construction, and their getters return them unchanged.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdworkout.StdSessionManager;

/**
 * Notif displayed when a spindown is required for a sensor before starting a workout.
 */
class BNotif_SpindownRequired extends BNotif {

    @NonNull
    private final BNotifView view;

    @NonNull
    final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.SPINDOWN_START,
            BFooterView.FooterAction.NONE, BFooterView.FooterAction.SPINDOWN_SKIP);

    @NonNull
    private final StdSensor sensor;

    BNotif_SpindownRequired(@NonNull Context context,
                            @NonNull StdSensor sensor) {

        this.sensor = sensor;

        String msg1 = sensor.getDisplayName();
        String msg2 = context.getString(R.string.ba_notif_spindown_required);
        view = new BNotifView_2Line(context, msg1, msg2);
    }

    @Override
    long getLifeTimeMs() {
        // 10000 ms is ten seconds, far shorter than the Long.MAX_VALUE lifetime that the pause,
        // confirm-stop and start-reminder notifs use.
        return 10000;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        boolean handled = true;
        switch (footerAction) {
            case SPINDOWN_START:
                // Both handled actions first pass this notif to update and then act, while any
                // other action returns false so that it is not consumed.
                update(null, this);
                BNotifManager.get().showSpinDownPage(sensor);
                break;
            case SPINDOWN_SKIP:
                update(null, this);
                StdSessionManager.get().startWorkout();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public String toString() {
        return "BNotif_SpindownRequired";
    }
}
