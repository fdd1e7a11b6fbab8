/*
 * Holds a SpinDownAdvanced capability but reports no values of its own: getValue answers
 * NotSourced for every definition it is asked about. It registers no listener and does no polling
 * work of its own.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

public class StdSpinDownAdvancedProcessor extends StdProcessor {

    ///////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////////

    public StdSpinDownAdvancedProcessor(@NonNull Parent parent, @NonNull SpinDownAdvanced cap) {
        // Unlike the speed processors, construction only stores the capability; it reads no
        // initial data.
        super(parent);
        mCap = cap;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // DATA MEMBERS
    //
    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    private static final Logger L = new Logger("StdSpinDownAdvancedProcessor");

    @NonNull
    private final SpinDownAdvanced mCap;


    ///////////////////////////////////////////////////////////////////////////
    //
    // OVERRIDABLES
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // Returns a NotSourced value for every definition rather than null, so callers always
        // receive a value object from this processor.
        return StdValue.NotSourced(defn);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // CALLBACKS
    //
    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // toString
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "StdSpinDownAdvancedProcessor";
    }
}
