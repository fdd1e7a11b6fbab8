/*
 * Signals a finished route with a fixed buzzer pattern and, when top-LED navigation is enabled in
 * the config, a fixed LED command, for a seven-second lifetime.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sys.BACfgManager;

class BNotif_NavFinishRoute extends BNotif_AbstractNav {
    
    /**
     * Built once per instance; getLedCmd hands back this same command on each call.
     */
    final BLedManager.BLedCmd ledCmd = BLedPatternFactory.NAV_FINISH_ROUTE();

    final String buzzTone = "B#1046 S#50 B#0 S#1 " +
                                    "B#1318 S#50 B#0 S#1 " +
                                    "B#1567 S#50 B#0 S#1 " +
                                    "B#2093 S#80 B#0 S#1";
    
    @Override
    public String toString() {
        return "BNotif_NavFinishRoute";
    }

    @Override
    String getBuzzerPattern() {
        return buzzTone;
    }

    @Override
    @Nullable
    BLedManager.BLedCmd getLedCmd() {
        if (!BACfgManager.get().isTopLedNav())
            return null;

        return ledCmd;
    }

    @Override
    long getLifeTimeMs() {
        return 7000; // 7s
    }
}
