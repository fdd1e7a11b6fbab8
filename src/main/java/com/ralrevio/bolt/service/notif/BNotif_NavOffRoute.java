/*
 * Signals leaving the route with a fixed buzzer pattern and, when top-LED navigation is enabled, a
 * fixed LED command, for 30 seconds.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sys.BACfgManager;

class BNotif_NavOffRoute extends BNotif_AbstractNav {
    
    final BLedManager.BLedCmd ledCmd = BLedPatternFactory.NAV_OFF_ROUTE();

    /**
     * The only buzzer string in these files that ends with a REPEAT token; it is returned
     * unchanged by getBuzzerPattern.
     */
    final String buzzTone = "B#1479 S#50 B#0 S#5 " +
                                    "B#1567 S#50 B#0 S#5 " +
                                    "B#1244 S#50 B#0 S#5 " +
                                    "B#1318 S#100 B#0 " +
                                    "S#3000 REPEAT#3";
    
    @Override
    public String toString() {
        return "BNotif_NavOffRoute";
    }

    @Override
    String getBuzzerPattern() {
        return buzzTone;
    }

    @Override
    @Nullable
    BLedManager.BLedCmd getLedCmd() {
        // The same config flag gates the LED command of every navigation notification in this
        // package shown here.
        if (!BACfgManager.get().isTopLedNav())
            return null;

        return ledCmd;
    }

    @Override
    long getLifeTimeMs() {
        return 30000; // 30s
    }
}
