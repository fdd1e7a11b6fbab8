/*
 * Asks whether stored crash reports should be uploaded. YES calls BParseManager.uploadCrashes and
 * NO calls deleteCrashes, so declining discards the reports rather than keeping them for later.
 * Both answers then call update(null, this). Its two lines are fixed English text rather than
 * string resources, and it has no timeout.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.service.sys.BParseManager;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;

class BNotif_CrashesFound extends BNotif {

    @NonNull
    final FooterInfo footerInfo;

    @NonNull
    final View view;

    BNotif_CrashesFound(@NonNull Context ctx) {
        footerInfo = new FooterInfo(FooterAction.NOTIF_NO, FooterAction.NONE, FooterAction.NOTIF_YES);
        
        view = new BNotifView_2Line(ctx, "CRASHES FOUND", "UPLOAD?");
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
        // Starts true and is cleared only by the default branch, so the result is true for
        // NOTIF_YES and NOTIF_NO and false for every other action.
        boolean handled = true;

        switch (action) {
        case NOTIF_YES:
            BParseManager.get().uploadCrashes();
            update(null , this);
            break;
        case NOTIF_NO:
            // DANGER!!!  delete all crashes...
            BParseManager.get().deleteCrashes();
            update(null , this);
            break;
        default:
            handled = false;
        }

        return handled;
    }

    @Override
    String getBuzzerPattern() {
        return "B#1479 S#50 B#0 S#5 B#1567 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_CrashesFound";
    }

}
