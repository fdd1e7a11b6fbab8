/*
 * Confirmation prompt for powering the device off, using a two-line view from string resources, a
 * warning LED flash and a buzzer pattern. NO only calls update(null, this). YES first asks
 * BSystemManager to shut down and then makes the same update call. The lifetime is Long.MAX_VALUE,
 * so it has no timeout of its own.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;
import com.ralrevio.bolt.service.sys.BSystemManager;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;

class BNotif_ConfirmShutdown extends BNotif {

    @NonNull
    final FooterInfo footerInfo;

    @NonNull
    final View view;

    @NonNull
    final BLedCmd ledCmd;

    BNotif_ConfirmShutdown(@NonNull Context ctx) {
        footerInfo = new FooterInfo(FooterAction.NOTIF_NO, FooterAction.NONE, FooterAction.NOTIF_YES);

        view = new BNotifView_2Line(ctx, R.string.ba_notif_power_off_line1, R.string.ba_notif_power_off_line2);

        // Shared constant from BLedPatternFactory, returned unchanged by getLedCmd.
        ledCmd = BLedPatternFactory.WARNING_FLASH_CMD;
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
    BLedCmd getLedCmd() {
        return ledCmd;
    }


    @Override
    boolean onFooterAction(@NonNull FooterAction action) {
        switch (action) {
        case NOTIF_YES:
            BSystemManager.get().requestShutdown();
            update(null, this);
            return true;
        case NOTIF_NO:
            update(null, this);
            return true;
        // Any action other than NOTIF_YES or NOTIF_NO returns false and leaves the notification
        // alone.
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
        return "BNotif_ConfirmShutdown";
    }

}
