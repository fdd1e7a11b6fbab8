/*
 * Shorter low battery warning that names no sensor. It has one line of text, the same warning LED
 * command and buzzer pattern as BNotif_LowBattery, and a 10 s lifetime. The footer and its single
 * dismiss action come unchanged from BNotif_Dismiss.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;

public class BNotif_LowBatterySuppressed extends BNotif_Dismiss {

    @NonNull
    private final View view;

    public BNotif_LowBatterySuppressed(@NonNull Context ctx) {
        view = new BNotifView_1Line(ctx, ctx.getString(R.string.ba_notif_notif_low_battery));
    }

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    @Nullable
    @Override
    BLedCmd getLedCmd() {
        return BLedPatternFactory.WARNING_FLASH_CMD;
    }

    @Nullable
    @Override
    String getBuzzerPattern() {
        return "B#1479 S#50 B#0 S#5 B#1567 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";
    }

    @Override
    long getLifeTimeMs() {
        // 10 * 1000 ms, unlike the Long.MAX_VALUE lifetime of BNotif_LowBattery.
        return 10 * 1000L;
    }

    @Override
    public String toString() {
        return "BNotif_LowBatterySuppressed";
    }
}
