/*
 * Reports low free storage with a two-line view, an error LED flash and a buzzer pattern, and has
 * no timeout of its own. Its footer has one action, FREE_SPACE_MORE, in the second slot.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;

class BNotif_FreeSpace extends BNotif {

    @NonNull
    final FooterInfo footerInfo = new FooterInfo(FooterAction.NONE, FooterAction.FREE_SPACE_MORE, FooterAction.NONE);

    @NonNull
    final View view;

    public BNotif_FreeSpace(@NonNull Context ctx) {
        view = new BNotifView_2Line(ctx, R.string.ba_notif_free_space_notif_line1, R.string.ba_notif_free_space_notif_line2);
    }

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    @NonNull
    @Override
    public FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Override
    BLedCmd getLedCmd() {
        // Reads the shared constant on each call instead of keeping it in a field.
        return BLedPatternFactory.ERROR_FLASH_CMD;
    }

    @Override
    boolean onFooterAction(@NonNull FooterAction action) {
        switch (action) {
            // Calls update(null, this) and then returns false, so the caller sees FREE_SPACE_MORE
            // as not consumed here. All other actions go to the superclass handler.
            case FREE_SPACE_MORE:
                update(null, BNotif_FreeSpace.this);
                return false;
            default:
                return super.onFooterAction(action);
        }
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
        return "BNotif_FreeSpace";
    }

}
