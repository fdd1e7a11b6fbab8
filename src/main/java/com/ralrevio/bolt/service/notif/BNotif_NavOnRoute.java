/*
 * Signals returning to the route with a fixed buzzer pattern and, when top-LED navigation is
 * enabled, a fixed LED command, for eight seconds.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sys.BACfgManager;

class BNotif_NavOnRoute extends BNotif_AbstractNav {
    
    final BLedManager.BLedCmd ledCmd = BLedPatternFactory.NAV_ON_ROUTE();

    /**
     * The same token string as the finish-route pattern, so both events sound alike.
     */
    final String buzzTone = "B#1046 S#50 B#0 S#1 " +
                                    "B#1318 S#50 B#0 S#1 " +
                                    "B#1567 S#50 B#0 S#1 " +
                                    "B#2093 S#80 B#0 S#1";
    
    @Override
    public String toString() {
        return "BNotif_NavOnRoute";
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
        return 8000; // 8s
    }
}
