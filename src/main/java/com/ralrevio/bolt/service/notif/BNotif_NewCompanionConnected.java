/*
 * Shows a dismissable two-line banner when a new companion pairs, with a fixed buzzer pattern and
 * a ten-second lifetime.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

class BNotif_NewCompanionConnected extends BNotif_Dismiss {

    final BNotifView_2Line view;

    BNotif_NewCompanionConnected(@NonNull Context context) {
        this.view = new BNotifView_2Line(context, R.string.ba_notif_paired_line1, "").setLine1_Weight(1.0f);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String toString() {
        return "BNotif_CompanionConnected";
    }

    @Override
    String getBuzzerPattern() {
        // The same pattern string as the Wi-Fi, share-site and on-route notifications.
        return "B#1046 S#50 B#0 S#1 B#1318 S#50 B#0 S#1 B#1567 S#50 B#0 S#1 B#2093 S#80 B#0 S#1";
    }

    @Override
    long getLifeTimeMs() {
        return 10000;
    }

}
