/*
 * Second and final factory reset prompt. It has the same title, layout calls, LED command, buzzer
 * pattern and 10 s lifetime as BNotif_FactoryReset1, but a different description. Here YES calls
 * BSystemManager.factoryResetAndReboot, and both YES and NO call update(null, this).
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

class BNotif_FactoryReset2 extends BNotif {

    @NonNull
    private final FooterInfo footerInfo;

    @NonNull
    private final BNotifView_2Line view;

    @NonNull
    private final BLedCmd ledCmd;

    BNotif_FactoryReset2(@NonNull Context ctx) {
        // NOTIF_YES and NOTIF_NO are passed in the reverse order from BNotif_FactoryReset1, so the
        // footer slot that confirmed the first step holds NO here.
        footerInfo = new FooterInfo(FooterAction.NOTIF_YES, FooterAction.NONE, FooterAction.NOTIF_NO);

        view = new BNotifView_2Line(ctx,
                R.string.ba_notif_factory_reset_title, R.string.ba_notif_factory_reset_desc2)
                .setLine1_Weight(0.3f)
                .setLine2_Multiline();

        ledCmd = BLedPatternFactory.ERROR_FLASH_CMD;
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

    @NonNull
    @Override
    BLedCmd getLedCmd() {
        return ledCmd;
    }

    @Override
    boolean onFooterAction(@NonNull FooterAction action) {
        switch (action) {
        case NOTIF_YES:
            // The update call runs before the reset call, so this notification is handed to update
            // before the device is reset and rebooted.
            update(null, BNotif_FactoryReset2.this);
            BSystemManager.get().factoryResetAndReboot();
            return true;
        case NOTIF_NO:
            update(null, BNotif_FactoryReset2.this);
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
        return 10 * 1000L;
    }

    @Override
    public String toString() {
        return "BNotif_FactoryReset2";
    }
}
