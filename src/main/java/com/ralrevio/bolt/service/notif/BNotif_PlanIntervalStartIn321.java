/*
 * Count-in notification before a plan interval that supplies no view. It picks one of two buzzer
 * patterns from the direction given at construction and expires after 5000 ms.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sys.BACfgManager;

class BNotif_PlanIntervalStartIn321 extends BNotif {

    private final boolean mUp;

    BNotif_PlanIntervalStartIn321(boolean up) {
        mUp = up;
    }

    @Override
    @Nullable
    String getBuzzerPattern() {
        // When the plans buzzer setting is off, no pattern is returned.
        if (!BACfgManager.get().isPlansBuzzerEnabled()) {
            return null;
        }

        // The two patterns are identical up to the final two B# steps, which are swapped.
        if (mUp) {
            return "B#440 S#200 B#0 S#800 B#440 S#200 B#0 S#800 B#440 S#200 B#0 S#800 B#587 S#50 B#0 B#880 S#500 B#0";
        } else {
            return "B#440 S#200 B#0 S#800 B#440 S#200 B#0 S#800 B#440 S#200 B#0 S#800 B#880 S#50 B#0 B#587 S#500 B#0";
        }
    }

    @Override
    long getLifeTimeMs() {
        return 5000;
    }

    @Override
    public String toString() {
        return "BNotif_PlanIntervalStartIn321";
    }
}
