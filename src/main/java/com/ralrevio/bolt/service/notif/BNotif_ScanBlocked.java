/*
 * Dismissable two-line notification that pairs a cannot-scan message with a wifi-upload message
 * and lasts 5000 ms.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

class BNotif_ScanBlocked extends BNotif_Dismiss {

    private final BNotifView_2Line view;

    BNotif_ScanBlocked(@NonNull Context context) {
        String line1 = context.getString(R.string.ba_notif_cannot_scan);
        String line2 = context.getString(R.string.ba_notif_wifi_upload);
        // The second line may wrap. The first line gets a 0.4 weight, which sets its share of the
        // view relative to the second line.
        view = new BNotifView_2Line(context, line1, line2).setLine2_Multiline().setLine1_Weight(0.4f);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    long getLifeTimeMs() {
        return 5000;
    }

    @Override
    public String toString() {
        return "BNotif_ScanBlocked";
    }
}
