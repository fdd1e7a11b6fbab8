/*
 * First step of a two-step factory reset confirmation. It shows a title and a multiline
 * description, with an error LED flash, a buzzer pattern and a lifetime of 10 * 1000 ms, that is
 * 10 s. YES asks BNotifManager.requestFactoryReset(false) to proceed, and NO calls update(null,
 * this).
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;

class BNotif_FactoryReset1 extends BNotif {

    @NonNull
    private final FooterInfo footerInfo;

    @NonNull
    private final BNotifView_2Line view;

    @NonNull
    private final BLedCmd ledCmd;

    BNotif_FactoryReset1(@NonNull Context ctx) {
        footerInfo = new FooterInfo(FooterAction.NOTIF_NO, FooterAction.NONE, FooterAction.NOTIF_YES);

        // Built with the same resources and layout calls as BNotif_FactoryReset2 except for the
        // description string, so the two steps look alike.
        view = new BNotifView_2Line(ctx,
                R.string.ba_notif_factory_reset_title, R.string.ba_notif_factory_reset_desc1)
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
            // Unlike the NO branch, this does not call update itself; what follows is left to
            // requestFactoryReset.
            BNotifManager.get().requestFactoryReset(false);
            return true;
        case NOTIF_NO:
            update(null, BNotif_FactoryReset1.this);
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
        return "BNotif_FactoryReset1";
    }
}
