package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BFooterView;

class BNotif_AutoOff extends BNotif {

    int secondsRemaining;

    @NonNull
    final BNotifView_2Line view;

    @Override
    @NonNull
    public View getView() {
        return view;
    }

    @Override
    public void refreshView() {
        // Formats the count as a number plus "s", so 30 becomes "30s".
        view.setLine2_Text(secondsRemaining + "s");
    }

    @NonNull
    final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NOTIF_CANCEL,
            BFooterView.FooterAction.NONE);

    @NonNull
    @Override
    final BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    BNotif_AutoOff(@NonNull Context context, int secondsRemaining) {
        this.secondsRemaining = secondsRemaining;
        view = new BNotifView_2Line(context, "AUTO-OFF", "").setLine2_MaxTextSize(50);
        refreshView();
    }

    @Override
    final boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        // Only NOTIF_CANCEL is handled: it calls update(null, this) and returns true. Every other
        // action returns false.
        boolean handled = false;
        switch (footerAction) {
            case NOTIF_CANCEL:
                update(null, this);
                handled = true;
                break;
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
        return "BNotif_AutoOff";
    }
}
