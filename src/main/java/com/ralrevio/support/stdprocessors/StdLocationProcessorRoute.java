/*
 * Holds route location values that another component pushes in through addLocationData, rather
 * than reading any device itself. Each push overwrites the stored fix and notifies the parent
 * under the generic types, the ROUTE-specific types, or both, depending on which are preferred.
 * getValue serves the stored fix under the ROUTE-specific definitions and reports Waiting until
 * the first push.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * A Processor responsible for processing 'ROUTE' location data. 
 * 
 * The Processor does nothing unless some component explicitly pushes data to it.
 * 
 * If specified updates are delivered to the parent.
 */
public class StdLocationProcessorRoute extends StdLocationProcessor {
	private static final Logger L = new Logger("StdLocationProcessorRoute");
	
	@NonNull 
	private static final CruxDefn HEADING_ROUTE = CruxDefn.instant(CruxDataType.HEADING_ROUTE);
    
    @NonNull 
    private static final CruxDefn HOR_ACC_ROUTE = CruxDefn.instant(CruxDataType.HOR_ACC_ROUTE);
    
    @NonNull 
    private static final CruxDefn LAT_ROUTE = CruxDefn.instant(CruxDataType.LAT_ROUTE);
    
    @NonNull 
    private static final CruxDefn LON_ROUTE = CruxDefn.instant(CruxDataType.LON_ROUTE);
    
	/**
	 * -1 means nothing has been pushed yet. Every getter tests it to choose between Known and
	 * Waiting.
	 */
	private long timeMs = -1;
	
	private float latDeg;
	
	private float lonDeg;
	
	/**
	 * Accuracy is kept in whole metres, unlike the float coordinates and heading.
	 */
	private int horAccM;
	
	private float headingDeg;

	public StdLocationProcessorRoute(@NonNull Parent parent) {
		super(parent);
	}

	@Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        final CruxDataType cdt = cruxDefn.getCruxDataType();
        // Generic and ROUTE types share getters, and every getter answers with the ROUTE
        // definition, e.g. a HEADING query yields a HEADING_ROUTE value. Other types return null.
        switch (cdt) {
        case LAT:       
        case LAT_ROUTE:          return getLat();
        
        case LON:
        case LON_ROUTE:          return getLon();
        
        case HOR_ACC:
        case HOR_ACC_ROUTE:      return getHorAcc();
        
        case HEADING:
        case HEADING_ROUTE:      return getHeading();
        
        default:
            break;
        }

        return null;
    }
	
	@Override
	@NonNull
	protected Logger L() {
		return L;
	}
	
    //
    // Push interface
    //

	public void addLocationData(@NonNull TimeInstant time, 
								float latitudeDeg, float longitudeDeg, 
								int horizontalAccuracyM, float bearingDeg) {
		
		// There is no ordering check: every push replaces the stored fix, even one with an earlier
		// time than the last.
		timeMs = time.asMs();
		latDeg = latitudeDeg;
		lonDeg = longitudeDeg;
		horAccM = horizontalAccuracyM;
		headingDeg = bearingDeg;
        
        // The LAT preference gates all four generic notifications and LAT_ROUTE gates the four
        // ROUTE ones; both may fire for one push. The integer accuracy is passed on unchanged.
        if (isPreferred(CruxDataType.LAT)) {
        	notifyInstantData(CruxDataType.LAT, timeMs, latDeg);
        	notifyInstantData(CruxDataType.LON, timeMs, lonDeg);
        	notifyInstantData(CruxDataType.HOR_ACC, timeMs, horAccM);
        	notifyInstantData(CruxDataType.HEADING, timeMs, headingDeg);
        }
        
        if (isPreferred(CruxDataType.LAT_ROUTE)) {
        	notifyInstantData(CruxDataType.LAT_ROUTE, timeMs, latDeg);
        	notifyInstantData(CruxDataType.LON_ROUTE, timeMs, lonDeg);
        	notifyInstantData(CruxDataType.HOR_ACC_ROUTE, timeMs, horAccM);
        	notifyInstantData(CruxDataType.HEADING_ROUTE, timeMs, headingDeg);
        }
	}

    //
    // Implementation
    //
    
    @NonNull
    private StdValue getHeading() {
        // Known as soon as any push has set timeMs, otherwise Waiting; the other three getters
        // apply the same test.
        if (timeMs != -1) {
            return StdValue.Known(HEADING_ROUTE, timeMs, headingDeg);
        }
        else {
            return StdValue.Waiting(HEADING_ROUTE);
        }
    }
    
    @NonNull
    private StdValue getHorAcc() {
        if (timeMs != -1) {
            return StdValue.Known(HOR_ACC_ROUTE, timeMs, horAccM);
        }
        else {
            return StdValue.Waiting(HOR_ACC_ROUTE);
        }
    }
    
    @NonNull
    private StdValue getLat() {
        if (timeMs != -1) {
            return StdValue.Known(LAT_ROUTE, timeMs, latDeg);
        }
        else {
            return StdValue.Waiting(LAT_ROUTE);
        }
    }
    
    @NonNull
    private StdValue getLon() {
        if (timeMs != -1) {
            return StdValue.Known(LON_ROUTE, timeMs, lonDeg);
        }
        else {
            return StdValue.Waiting(LON_ROUTE);
        }
    }

	@Override
	public String toString() {
		return "StdLocationProcessorRoute []";
	}
	
}
