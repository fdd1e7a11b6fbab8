/*
 * LED-only notification that builds its command once from zone through
 * BLedPatternFactory.COMPARE_SEGMENT and sets a Long.MAX_VALUE lifetime; it overrides no view.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;

class BNotif_LedCompareSegment extends BNotif {

    /**
     * Used after construction only in toString.
     */
    final int zone;

    @NonNull
    final BLedCmd ledCmd;

    BNotif_LedCompareSegment(int zone) {
        this.zone = zone;
        this.ledCmd = BLedPatternFactory.COMPARE_SEGMENT(zone);
    }

    @Override
    public String toString() {
        return "BNotif_LedCompareSegment [zone=" + zone + "]";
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
