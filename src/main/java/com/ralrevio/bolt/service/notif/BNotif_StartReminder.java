/*
 * Prompts the user to start a workout and offers either to turn the reminder off or to start. The
 * view's second line is a string resource, and the caller's message is appended only when the user
 * profile is not std. Buzzer and LED signals are returned only when the matching BACfgManager
 * workout options are on, and otherwise null. Footer START is passed to update but left
 * unconsumed, while NOTIF_NO disables BStartReminderManager before calling update.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.session.BStartReminderManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BCfgManager;

/**
 * Notif reminding the user to start a workout.
 */
class BNotif_StartReminder extends BNotif {

    final View view;
    final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NOTIF_NO,
            BFooterView.FooterAction.START, BFooterView.FooterAction.NONE);

    BNotif_StartReminder(@NonNull Context context,
                         @NonNull String message) {

        String msg2 = context.getString(R.string.ba_notif_start_reminder_2);
        // For example, resource text "R" and message "M" give "R M", while a std profile sees only
        // "R".
        if (!BCfgManager.get().getUserProfile().isStd()) {
            msg2 += " " + message;
        }
        view = new BNotifView_2Line(context, R.string.ba_notif_start_reminder_1, msg2);
    }

    @Override
    long getLifeTimeMs() {
        // Long.MAX_VALUE gives no finite lifetime, unlike the ten-second spindown notif.
        return Long.MAX_VALUE;
    }

    @Override
    public View getView() {
        return view;
    }

    @Nullable
    @Override
    String getBuzzerPattern() {
        return BACfgManager.get().isBuzzerWorkout()
                ? "B#1479 S#50 B#0 S#5 B#1567 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0"
                : null;
    }

    @Override
    BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Nullable
    @Override
    BLedManager.BLedCmd getLedCmd() {
        return BACfgManager.get().isTopLedWorkout() ? BLedPatternFactory.WARNING_FLASH_CMD : null;
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case START:
                update(null, this);
                return false; // Not consumed here, so the action is passed on
            case NOTIF_NO:
                BStartReminderManager.get().disable();
                update(null, this);
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "BNotif_StartReminder";
    }

}
