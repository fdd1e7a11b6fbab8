/*
 * Companion link notification with a 1000 ms lifetime. It supplies only a buzzer pattern, which
 * depends on whether the link connected.
 */
package com.ralrevio.bolt.service.notif;

import com.ralrevio.boltcommon.cfg.BCfgManager;

class BNotif_CompanionConnect extends BNotif {

    private final boolean connected;

    BNotif_CompanionConnect(boolean connected) {
        this.connected = connected;
    }

    @Override
    public String toString() {
        return "BNotif_CompConnect [connected=" + connected + "]";
    }

    @Override
    String getBuzzerPattern() {
        // Returns null when the user profile reports isStd(). Otherwise the connected and
        // disconnected cases return different pattern strings.
        if (BCfgManager.get().getUserProfile().isStd())
            return null;

        if (connected) {
            return "B#1046 S#50 B#0 S#5 B#2794 S#50 B#0";
        } else {
            return "B#2794 S#50 B#0 S#5 B#1046 S#50 B#0";
        }
    }

    @Override
    long getLifeTimeMs() {
        return 1000;
    }
}
