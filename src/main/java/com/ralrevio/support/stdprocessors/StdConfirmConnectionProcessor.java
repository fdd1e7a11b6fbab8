/*
 * Wraps a ConfirmConnection capability so callers can read its current state through the
 * processor. It contributes no workout values: getValue always returns NotSourced for any
 * definition.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

public class StdConfirmConnectionProcessor extends StdProcessor {
    
    private static final Logger L = new Logger("StdConfirmConnectionProcessor");
   
    @Override
    protected @NonNull Logger L() {
        return L;
    }
    
    private final @NonNull ConfirmConnection mCap;

    public StdConfirmConnectionProcessor(@NonNull Parent parent, @NonNull ConfirmConnection cap) {
        super(parent);
        mCap = cap;
    }
    
    /**
     * Pass-through to the capability with no caching, so each call reflects the capability's state
     * at that moment.
     */
    public @NonNull ConfirmConnection.State getState() {
        return mCap.getState();
    }
    
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        return StdValue.NotSourced(defn);
    }
    
    @Override
    public String toString() {
        return "StdConfirmConnectionProcessor";
    }

}
