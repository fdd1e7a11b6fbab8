/*
 * Shows a dismissable two-line "no Wi-Fi" banner with a Wi-Fi setup hint for ten seconds.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

class BNotif_NoWifi extends BNotif_Dismiss {
    
    private final View view;

    BNotif_NoWifi(@NonNull Context context) {
        this.view = new BNotifView_2Line(context, R.string.ba_notif_no_wifi, R.string.ba_notif_setup_wifi).setLine2_Multiline().setLine1_Weight(0.4f);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    long getLifeTimeMs() {
        return 10000;
    }

    @Override
    public String toString() {
        return "BNotif_NoWifi";
    }

}
