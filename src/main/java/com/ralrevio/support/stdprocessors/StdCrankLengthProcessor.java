/*
 * Keeps a sensor's crank length in step with the crank length stored in configuration.
 * checkSendSetCrankLength is the single decision point. The constructor calls it, and so do config
 * changes of CRANK_LENGTH_M, transitions to a connected state and a report that setting is
 * supported. It either sends the configured length to the sensor, copies the sensor's length into
 * config, or writes a default or zero into config. Responses from get requests overwrite the
 * config with the sensor's value, while set responses are only logged. getValue returns null for
 * every definition.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdValue;

public class StdCrankLengthProcessor extends StdProcessor {
    
    private static final Logger L = new Logger("StdCrankLengthProcessor");
    
    @Override
    protected @NonNull Logger L() {
        return L;
    }

    private final @NonNull CrankLength mCap;

    public StdCrankLengthProcessor(@NonNull Parent parent, @NonNull CrankLength cap) {
        super(parent);
        mCap = cap;
        mCap.addListener(mCrankLengthListener);
        // The listener is registered before the first check, so support reports that arrive later
        // can trigger another check.
        checkSendSetCrankLength();
    }
    
    @Override
    public void onSensorCfgChanged(@NonNull StdCfgManager.StdSensorCfgType cfgType) {
        switch (cfgType) {
        case CRANK_LENGTH_M:
            L.v("onSensorCfgChanged", cfgType);
            checkSendSetCrankLength();
            break;
        }
    }

    @Override
    public void onConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState currentState) {
        // Each time the sensor reaches a connected state the length is checked again; disconnect
        // transitions do nothing.
        if (currentState.isConnected()) {
            L.i("onSensorConnectionStateChanged", currentState);
            checkSendSetCrankLength();
        }
    }
    
    /**
     * Answers from the capability to get, set and support queries.
     */
    private @NonNull CrankLength.Listener mCrankLengthListener = new CrankLength.Listener() {
        
        @Override
        public void onGetCrankLengthResponse(boolean success, @Nullable Distance actualCrankLength) {
            // A successful get makes the sensor's length the configured length. A failure, or a
            // null length, leaves the config unchanged.
            if (success && actualCrankLength != null) {
                L.i("<< CrankLength onGetCrankLengthResponse", actualCrankLength.asMm());
                StdCfgManager.get().setSensorCrankLength(null, getSensorId(), actualCrankLength);
            } else {
                L.e("<< CrankLength onGetCrankLengthResponse FAILED");
            }
        }
        
        @Override
        public void onSetCrankLengthResponse(boolean success, @Nullable Distance actualCrankLength) {
            if (success && actualCrankLength != null) {
                L.i("<< CrankLength onSetCrankLengthResponse", actualCrankLength.asMm());
            } else {
                L.e("<< CrankLength onSetCrankLengthResponse FAILED");
            }
        }
        
        @Override
        public void onSetCrankLengthSupported(boolean setCrankLengthSupported) {
            L.i("<< CrankLength onSetCrankLengthSupport", setCrankLengthSupported);
            // Support becoming false does not trigger a check here; the config is zeroed only when
            // a later check sees false.
            if (setCrankLengthSupported) {
                checkSendSetCrankLength();
            }
        }
    };
    
    /**
     * Decides what to do from the support flag, the configured length and the sensor's current
     * length. Null support returns early, and false support writes zero to config. Otherwise the
     * four cases depend on whether each length is present.
     */
    private void checkSendSetCrankLength() {
        int sensorId = getSensorId();
        StdCfgManager stdCfgManager = StdCfgManager.get();
        
        Boolean setCrankLengthSupported = mCap.isSetCrankLengthSupported();
        // Null (support not yet known) leaves config untouched until support is reported. The
        // configured length is zeroed when setting is unsupported.
        if (setCrankLengthSupported == null) {
            L.i("checkSendSetCrankLength 'set crank length' support not yet known");
            return;
        }
        if (!setCrankLengthSupported) {
            L.i("checkSendSetCrankLength 'set crank length' is not supported");
            stdCfgManager.setSensorCrankLength(null, sensorId, Distance.ZERO);
            return;
        }
        
        Distance desiredCrankLength = stdCfgManager.getSensorCrankLength(null, sensorId);
        // A stored length of 0 mm means no length is wanted, which is the value the unsupported
        // branch writes.
        if (desiredCrankLength.asMm() == 0) {
            desiredCrankLength = null; // no desired crank length
        }
        
        Distance actualCrankLength = mCap.getCrankLength();
        
        // Both lengths are known: the length is sent only when they differ by 0.1 mm or more.
        if (actualCrankLength != null && desiredCrankLength != null) {
            double actualMm = actualCrankLength.asMm();
            double desiredMm = desiredCrankLength.asMm();
            
            double deltaMm = Math.abs(desiredMm - actualMm);
            
            // For example, actual 172.45 mm and desired 172.5 mm differ by 0.05 mm, so nothing is
            // sent; actual 170 mm and desired 172.5 mm differ by 2.5 mm, so 172.5 mm is sent.
            if (deltaMm < 0.1) {
                // Crank length is close enough
                L.i("checkSendSetCrankLength crank length close enough actual=" + actualMm, "desired=" + desiredMm, "deltaMm=" + deltaMm);
            } else {
                // Crank length is not close enough - send
                L.i(">> CrankLength sendSetCrankLength in checkSendSetCrankLength actual=" + actualMm, "desired=" + desiredMm, "sending");
                boolean sent = mCap.sendSetCrankLength(desiredCrankLength);
                L.i(sent, "checkSendSetCrankLength sendSetCrankLength", desiredCrankLength, ToString.ok(sent));
            }
        } else if (actualCrankLength == null && desiredCrankLength != null) {
            double desiredMm = desiredCrankLength.asMm();
            L.i(">> CrankLength sendSetCrankLength in checkSendSetCrankLength actual=notset", "desired=" + desiredMm, "sending");
            boolean sent = mCap.sendSetCrankLength(desiredCrankLength);
            L.i(sent, "checkSendSetCrankLength sendSetCrankLength", desiredCrankLength, ToString.ok(sent));
        } else if (actualCrankLength != null) {
            double actualMm = actualCrankLength.asMm();
            L.i("checkSendSetCrankLength sensor has crank length, update cfg", actualMm);
            stdCfgManager.setSensorCrankLength(null, sensorId, actualCrankLength);
        } else {
            L.i("checkSendSetCrankLength no crank length in cfg nor sensor, initializing desired crank length in cfg");
            stdCfgManager.setSensorCrankLength(null, sensorId, StdCfgManager.DEFAULT_CRANK_LENGTH);
        }
    }

    @Override
    public @Nullable StdValue getValue(@NonNull CruxDefn defn) {
        return null;
    }

    @Override
    public String toString() {
        return "StdCrankLengthProcessor []";
    }

}
