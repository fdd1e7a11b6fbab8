/*
 * Stores the latest instant value and timestamp for each data type reported by a data capability,
 * and gives the newest one back from getValue. Instant values also produce a power-to-weight entry
 * from POWER_BIKE and the user's weight. Both delta and instant data are forwarded to a power
 * moving-average set and passed on through the notify methods. getValue looks in the instant cache
 * first and falls back to the moving-average set. A session START resets the averages, but the
 * instant cache is kept.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CruxCapability;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.EnumMap;
import java.util.Map;

public class StdCruxCapabilityProcessor extends StdProcessor {
    
    private final static @NonNull String TAG = "StdCruxCapabilityProcessor";
    private static final Logger L = new Logger(TAG);
    
    @Override
    protected @NonNull Logger L() {
        return L;
    }
    
    /**
     * The maps are read and written only inside synchronized (ML), because listener callbacks and
     * getValue may run on different threads. A time and its value are updated together under the
     * same lock, so getValue never sees one without the other.
     */
    private static class MustLock {
        final @NonNull Map<CruxDataType, Double> instantValues = new EnumMap<>(CruxDataType.class);
        final @NonNull Map<CruxDataType, Long> instantTimeMs   = new EnumMap<>(CruxDataType.class);
    }
    
    private final @NonNull MustLock ML = new MustLock();
    
    private final @NonNull CruxCapability mCap;
    
    private final StdPowerMovAvgSet mStdPowerMovAvgSet = new StdPowerMovAvgSet();
    
    public StdCruxCapabilityProcessor(@NonNull Parent parent, @NonNull CruxCapability cap) {
        super(parent);
        
        mCap = cap;
        mCap.addListener(new CruxCapability.Listener() {
            @Override
            public void onCruxDeltaData(long timestamp, @NonNull CruxDataType type, long durationMs, double value) {
                mStdPowerMovAvgSet.onCruxDeltaData(timestamp, type, durationMs, value);
                notifyDeltaData(type, timestamp, durationMs,durationMs, value);
            }
            
            @Override
            public void onCruxInstantData(long timestamp, @NonNull CruxDataType type, double value) {
                synchronized (ML) {
                    ML.instantTimeMs.put(type, timestamp);
                    ML.instantValues.put(type, value);
                    
                    // For example, 250 W with a configured weight of 75 kg stores a
                    // POWER_TO_WEIGHT of about 3.33 under the same timestamp. A weight of 0 or
                    // less skips it, which leaves any earlier ratio in place.
                    switch (type) {
                    case POWER_BIKE:
                        double userWeightKg = StdCfgManager.get().getUserWeight().asKg();
                        if (userWeightKg > 0) {
                            ML.instantTimeMs.put(CruxDataType.POWER_TO_WEIGHT, timestamp);
                            ML.instantValues.put(CruxDataType.POWER_TO_WEIGHT, (value / userWeightKg));
                        }
                        break;
                    }
                }
                
                // This runs after the lock is released, so the moving-average update and the
                // notifications happen outside ML.
                mStdPowerMovAvgSet.onCruxInstantData(timestamp, type, value);
                notifyInstantData(type, timestamp, value);
            }
        });
        
    }

    @Override
    public @Nullable StdValue getValue(@NonNull CruxDefn defn) {
        CruxDataType type = defn.getCruxDataType();
        
        synchronized (ML) {
            Long timeMs = ML.instantTimeMs.get(type);
            Double value = ML.instantValues.get(type);
            
            // The instant cache keeps its latest entry until it is overwritten; a type that has
            // never been reported falls through to the moving-average set.
            if (timeMs != null && value != null) {
                return StdValue.Known(defn, timeMs, value);
            }
        }
        return mStdPowerMovAvgSet.getValue(defn);
    }

    @Override
    public void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event) {
        // The base handling runs first, then START clears the averages so they do not mix data
        // from the previous session.
        super.onSessionEvent(stdWorkoutId, event);
        
        switch (event) {
        case START:
            mStdPowerMovAvgSet.reset();
            break;
        }
    }
    
    @Override
    public String toString() {
        return TAG;
    }
}
