/*
 * Asks whether Pedaling Monitor magnets are installed and offers Yes on the left footer slot and
 * No on the right. Yes switches the Pioneer power-meter manager to connection mode 1, opens the
 * Pioneer mode screen and dismisses this prompt. No reports false through BNotifManager. Since
 * there is no finite lifetime, the prompt stays until one of these paths ends it.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;

public class BNotif_PioneerPedalMonitorWithNoMagnets1 extends BNotif {

    @NonNull
    private final View mView;

    @NonNull
    private final BFooterView.FooterInfo mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NOTIF_YES,
            BFooterView.FooterAction.NONE, BFooterView.FooterAction.NOTIF_NO);

    BNotif_PioneerPedalMonitorWithNoMagnets1(@NonNull Context context) {
        mView = new BNotifView_1Line(context, R.string.Are_Pedaling_Monitor_magnets_installed_q) 
                    .setMultiline();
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
    boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        boolean handled = true;

        // Yes and No both return true; any other action returns false.
        switch (action) {
            case NOTIF_YES:
                // The mode switch runs before the screen opens and before update(null, this)
                // dismisses the prompt.
                StdPioneerPmManager.get().gotoConnectionMode(1);
                BNotifManager.get().showPioneerModeFragment();
                update(null, this);
                break;
            case NOTIF_NO:
                // Unlike Yes, this branch does not call update itself and leaves any follow-up to
                // BNotifManager.
                BNotifManager.get().notifyPioneerPedalMonitorWithNoMagnets(false);
                break;
            default:
                handled = false;
                break;
        }
        
        return handled;
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_PioneerPedalMonitorWithNoMagnets1";
    }

    @Override
    String getBuzzerPattern() {
        return "B#1318 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";
    }

}
