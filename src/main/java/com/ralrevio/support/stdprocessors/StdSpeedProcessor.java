/*
 * Base class for speed sources. Subclasses supply a speed in metres per second, and from it this
 * class builds a Speed object and a speed-zone index. It answers SPD_ZONE requests itself and
 * passes every other definition to StdRateProcessor.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdValue;

public abstract class StdSpeedProcessor extends StdRateProcessor {
    
    public StdSpeedProcessor(@NonNull Parent parent) {
        super(parent);
    }
    
    @Nullable 
    public abstract Double getSpeedMps();
    
    @Nullable 
    public Double getSpeedZoneIndex() {
        final Double speedMps = getSpeedMps();
        if (speedMps == null) return null;
        
        final ZoneTracker.ZoneDef[] zones = StdCfgManager.get().getUserSpdZones();

        // Stays -1 when no configured zone accepts the speed or the zone list is empty. The first
        // matching zone wins: if zone 0 rejects the speed and zone 1 accepts it, the result is
        // 1.0.
        int zoneIndex = -1;
        for (int i = 0; i < zones.length; i++) {
            final ZoneTracker.ZoneDef zoneDef = zones[i];
            if (zoneDef.isInZone(speedMps)) {
                zoneIndex = i;
                break;
            }
        }

        // Null comes back only when there is no speed. A speed outside every zone gives -1.0, not
        // null.
        return (double) zoneIndex;
    }

    @Nullable 
    public final Speed getSpeed() {
        final Double speedMps = getSpeedMps();
        if (speedMps == null) return null;
        
        return Speed.fromMps(speedMps);
    }
    
    @Override 
    public StdValue getValue(@NonNull CruxDefn defn) {
        switch (defn.getCruxDataType()) {
        case SPD_ZONE:
            // The zone index passed here is null whenever getSpeedMps has no speed.
            return createStdValue(defn, getSpeedZoneIndex());
        default:
            return super.getValue(defn);
        }
    }
}
