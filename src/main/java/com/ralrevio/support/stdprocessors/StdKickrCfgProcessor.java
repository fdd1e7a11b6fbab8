/*
 * Wraps a KickrCfg capability with pass-through getters and send requests for brake strength and
 * feature flags. On construction and whenever the connection reports connected, sync asks for the
 * enabled state of the ERG-mode power smoothing and strain-gauge power features, so
 * isKickrFeatureEnabled can answer once replies arrive. The send methods return the capability's
 * boolean result unchanged. getValue reports every definition as NotSourced.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.capabilities.KickrCfg.KickrFeature;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

public class StdKickrCfgProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdKickrCfgProcessor");

    // ===============================================================================================

    @NonNull
    final private KickrCfg mCap;

    public StdKickrCfgProcessor(@NonNull Parent parent,
                                @NonNull KickrCfg cap) {
        super(parent);
        mCap = cap;
        // Runs even before a connection exists; onConnectionStateChanged repeats the requests once
        // connected.
        sync();
    }

    // ===============================================================================================

    public double getBrakeStrengthFactor() {
        return mCap.getBrakeStrengthFactor();
    }

    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        // Every definition is answered with NotSourced rather than null.
        return StdValue.NotSourced(cruxDefn);
    }

    @Nullable
    public Boolean isKickrFeatureEnabled(@NonNull KickrFeature kickrFeature) {
        // Returns the capability's answer, which may be null.
        return mCap.isKickrFeatureEnabled(kickrFeature);
    }

    // ===============================================================================================

    @Override
    public void onConnectionStateChanged(@NonNull SensorConnectionState passedState) {
        super.onConnectionStateChanged(passedState);

        // Only a connected state triggers a resync; other states just reach the superclass.
        if (passedState.isConnected()) {
            sync();
        }
    }

    // ===============================================================================================

    public boolean sendGetBrakeStrengthFactor() {
        return mCap.sendGetBrakeStrengthFactor();
    }

    public boolean sendGetKickrFeatureEnabled(@NonNull KickrFeature kickrFeature) {
        return mCap.sendGetKickrFeatureEnabled(kickrFeature);
    }

    public boolean sendSetBrakeStrengthFactor(double brakeStrengthFactor) {
        return mCap.sendSetBrakeStrengthFactor(brakeStrengthFactor);
    }

    // ===============================================================================================

    @NonNull
    @Override
    protected Logger
    L() {
        return L;
    }

    // ===============================================================================================

    private void sync() {
        // The boolean results of these requests are ignored here.
        mCap.sendGetKickrFeatureEnabled(KickrFeature.ERG_MODE_POWER_SMOOTHING);
        mCap.sendGetKickrFeatureEnabled(KickrFeature.POWER_FROM_STRAIN_GAUGE);
    }
    

    // ===============================================================================================

    
    @Override
    public String toString() {
        return "StdKickrCfgProcessor";
    }
    
}
