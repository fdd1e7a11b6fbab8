/*
 * Asks the user to confirm removing one or more sensor fields from the display configuration, with
 * NO and YES footer actions. The constructor keeps the six sensor flags and builds the prompt text
 * once from them through BADisplayCfgManager.createConfirmAddRemoveString with three remove format
 * strings. On YES, onFooterAction passes the same flags to removeSensorFromDisplayCfg. Either
 * answer ends with update(null, this), and the notification sets no finite lifetime of its own.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;

class BNotif_ConfirmRemoveSensorFields extends BNotif {

    @NonNull
    final FooterInfo footerInfo;

    @NonNull
    final View view;

    /**
     * The message we display
     */
    @NonNull
    final String msg;

    /**
     * Kept so the YES handler removes exactly the sensors named in the message; each true flag
     * selects one sensor type.
     */
    final boolean heartrate;
    final boolean cadence;
    final boolean power;
    final boolean muscleOxygen;
    final boolean gearSelection;
    final boolean tyrePressure;

    public BNotif_ConfirmRemoveSensorFields(@NonNull Context ctx, boolean heartrate, boolean cadence, boolean power, boolean muscleOxygen, boolean gearSelection, boolean tyrePressure) {
        footerInfo = new FooterInfo(FooterAction.NOTIF_NO, FooterAction.NONE, FooterAction.NOTIF_YES);

        this.heartrate = heartrate;
        this.cadence = cadence;
        this.power = power;
        this.muscleOxygen = muscleOxygen;
        this.gearSelection = gearSelection;
        this.tyrePressure = tyrePressure;

        msg = BADisplayCfgManager.createConfirmAddRemoveString(ctx,
                heartrate,
                cadence,
                power,
                muscleOxygen,
                gearSelection,
                tyrePressure,
                ctx.getString(R.string.ba_notif_remove_fmt1),
                ctx.getString(R.string.ba_notif_remove_fmt2),
                ctx.getString(R.string.ba_notif_remove_fmt3));

        // Multiline because the composed message can name several sensors at once.
        view = new BNotifView_1Line(ctx, msg).setMultiline();
    }

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    @NonNull
    @Override
    FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Override
    boolean onFooterAction(@NonNull FooterAction action) {
        switch (action) {
            case NOTIF_YES:
                BADisplayCfgManager.get().removeSensorFromDisplayCfg(heartrate, cadence, power, muscleOxygen, gearSelection, tyrePressure);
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
    long getLifeTimeMs() {
        // Long.MAX_VALUE gives no timeout, so the prompt waits for an answer.
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_ConfirmRemoveSensorFields";
    }
}
