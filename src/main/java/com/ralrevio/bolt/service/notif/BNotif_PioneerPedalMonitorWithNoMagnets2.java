/*
 * Shows a dismissable multi-line message saying magnets are required for Pedaling Monitor mode,
 * for ten seconds.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

public class BNotif_PioneerPedalMonitorWithNoMagnets2 extends BNotif_Dismiss {

    @NonNull
    private final View mView;
    
    BNotif_PioneerPedalMonitorWithNoMagnets2(@NonNull Context context) {
        // setMultiline lets the longer message wrap inside the one-line view.
        mView = new BNotifView_1Line(context, R.string.Magnets_required_for_Pedaling_Monitor_mode) 
                    .setMultiline();
    }

    @Override
    @NonNull
    public View getView() {
        return mView;
    }

    @Override
    long getLifeTimeMs() {
        return 10000;
    }

    @Override
    public String toString() {
        return "BNotif_PioneerPedalMonitorWithNoMagnets2";
    }
}
