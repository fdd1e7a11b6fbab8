/*
 * LED-only notification whose command BLedPatternFactory.ZONE computes once from a zone index and
 * a zone count. It sets a Long.MAX_VALUE lifetime and overrides no view.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;

class BNotif_LedCompareZone extends BNotif {
    
    /**
     * Both values are kept only for toString; the LED command is never rebuilt from them.
     */
    private final int zoneIndex;
    private final int zoneCount;
    
    @NonNull
    private final BLedCmd ledCmd;

    BNotif_LedCompareZone(int zoneIndex, int zoneCount) {
        this.zoneIndex = zoneIndex;
        this.zoneCount = zoneCount;
        this.ledCmd = BLedPatternFactory.ZONE(zoneIndex, zoneCount);
    }

    @Override
    public String toString() {
        return "BNotif_LedCompareZone [zoneIndex=" + zoneIndex + ", zoneCount=" + zoneCount + "]";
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
