/*
 * Wraps a Connection capability to answer whether a sensor has been stuck in a connecting state
 * for too long. getValue returns null for every definition, so it sources no data.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Connection;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

public class StdConnectionProcessor extends StdProcessor {
    
    private static final Logger L = new Logger("StdConnectionProcessor");
    
    @Override
    protected @NonNull Logger L() {
        return L;
    }
    
    private final @NonNull Connection mCap;

    public StdConnectionProcessor(@NonNull Parent parent, @NonNull Connection cap) {
        super(parent);
        mCap = cap;
    }
    
    /**
     * Returns true only while the state is connecting and the time in that state has reached the
     * threshold. For example, 6000 ms in connecting with ms=5000 gives true, and any
     * non-connecting state gives false whatever the time.
     */
    public boolean hasBeenConnectingForLongerThanMs(long ms) {
        if (mCap.getConnectionState().isConnecting()) {
            return mCap.getConnectionStateTime().asMs() >= ms;
        } else {
            return false;
        }
    }
    
    @Override
    public @Nullable StdValue getValue(@NonNull CruxDefn defn) {
        return null;
    }

    @Override
    public String toString() {
        return "StdConnectionProcessor []";
    }

}
