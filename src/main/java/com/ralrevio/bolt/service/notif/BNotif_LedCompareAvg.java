/*
 * LED-only notification that overrides no view; BLedPatternFactory.COMPARE builds its LED command
 * once from zone, and it has no timeout.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;

class BNotif_LedCompareAvg extends BNotif {

    /**
     * Used after construction only in toString.
     */
    final int zone;

    @NonNull
    final BLedCmd ledCmd;

    BNotif_LedCompareAvg(int zone) {
        this.zone = zone;
        this.ledCmd = BLedPatternFactory.COMPARE(zone);
    }

    @Override
    public String toString() {
        return "BNotif_LedCompareAvg [zone=" + zone + "]";
    }

    @Override
    BLedCmd getLedCmd() {
        return ledCmd;
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }
    
}
