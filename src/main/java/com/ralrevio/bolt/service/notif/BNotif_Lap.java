/*
 * Brief lap notification that shows the lap label over the lap number, uses the LAP LED command
 * and plays a buzzer pattern, with a lifetime of 2 * 1000 ms.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;
import com.ralrevio.bolt.service.sys.BACfgManager;

class BNotif_Lap extends BNotif {

    final BNotifView_2Line view;

    BNotif_Lap(@NonNull Context ctx, int lap) {
        // String concatenation turns the int into text, so lap 3 shows as "3".
        view = new BNotifView_2Line(ctx, R.string.bdefn_lap, "" + lap);
    }

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    @Override
    String getBuzzerPattern() {
        // Checked on each call, so the pattern follows the current buzzer setting; the longer
        // pattern is used when isBuzzerWorkout is true.
        if (BACfgManager.get().isBuzzerWorkout()) {
            return "B#1046 S#20 B#0 S#1 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2093 S#20 B#0 S#5 B#1046 S#20 B#0 S#1 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2794 S#60 B#0 S#90 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2794 S#60 B#0";
        } else {
            return "B#1046 S#50 B#0 S#1 B#1318 S#50 B#0 S#1 B#1567 S#50 B#0 S#1 B#2093 S#80 B#0 S#1"; // c e g ^c6
        }
    }

    @Override
    BLedCmd getLedCmd() {
        return BLedPatternFactory.LAP_CMD;
    }

    @Override
    long getLifeTimeMs() {
        return 2 * 1000L;
    }

    @Override
    public String toString() {
        return "BNotif_Lap";
    }
}
