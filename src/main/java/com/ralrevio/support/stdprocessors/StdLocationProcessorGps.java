/*
 * Turns fixes read from a Gps capability into location values for the parent processor. The
 * constructor and each onPoll call checkNewData, which reads the capability's current fix and
 * skips it when its timestamp is not newer than the last fix handled. Otherwise it pushes
 * latitude, longitude, horizontal accuracy and heading as instant data under the generic types,
 * the GPS-specific types, or both, depending on which are preferred. getValue answers pull queries
 * by reading the capability afresh, so it can report a fix that polling has not pushed yet. A
 * session START turns on the GPS device's CSV export when a config file is present, and STOP turns
 * it off.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.conn.devices.internal.GPSDevice;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;

/**
 * A Processor responsible for processing GPS location data. If specified updates are delivered to
 * the parent and stored to file.
 */
public class StdLocationProcessorGps extends StdLocationProcessor {
	@NonNull
    private static final Logger L = new Logger("StdLocationProcessorGps");
    
    @NonNull
    private static final CruxDefn HEADING_GPS = CruxDefn.instant(CruxDataType.HEADING_GPS);
    
    @NonNull
    private static final CruxDefn HOR_ACC_GPS = CruxDefn.instant(CruxDataType.HOR_ACC_GPS);
    
    @NonNull
    private static final CruxDefn LAT_GPS = CruxDefn.instant(CruxDataType.LAT_GPS);
    
    @NonNull
    private static final CruxDefn LON_GPS = CruxDefn.instant(CruxDataType.LON_GPS);

    @NonNull
    private final Gps mCap;
    
    /**
     * Last fix pushed by checkNewData, null until the first one; it is used only to reject fixes
     * whose timestamp is not newer.
     */
    private Gps.Data mData;
    
    public StdLocationProcessorGps(@NonNull Parent parent, @NonNull Gps cap) {
		super(parent);
		mCap = cap;
		
        // Pushes any fix already available, so the parent does not have to wait for the first
        // poll.
        checkNewData();
	}
    
    @Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        final CruxDataType cdt = cruxDefn.getCruxDataType();
        // Generic and GPS-specific types share one getter, and every getter labels its value with
        // the GPS-specific definition, e.g. a LAT query yields a value under LAT_GPS. Any other
        // type falls through to null, meaning this processor does not supply it.
        switch (cdt) {
        case LAT:				
        case LAT_GPS:			return getLat();
        
        case LON:
        case LON_GPS:			return getLon();
        
        case HOR_ACC:			
        case HOR_ACC_GPS:		return getHorAcc();
        
        case HEADING:			
        case HEADING_GPS:		return getHeading();
        
        default:
        	break;
        }

        return null;
    }
    
    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        checkNewData();
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }
    
    //
    // Implementation
    //
    
    private void checkNewData() {
        final Gps.Data data = mCap.getGpsData();
        if (data == null)
            return;
        
        // Rejects a fix with the same or an older timestamp, e.g. a fix at 5000 ms after one at
        // 5000 ms, so repeated polls of an unchanged capability do not notify again.
        if ((mData != null) && (data.getTimeMs() <= mData.getTimeMs()))
            return;

        final long timeMs = data.getTimeMs();
		// Logs the gap between the fix time and the data timestamp for diagnostics only; it does
		// not affect what is pushed.
		L.v("checkNewData fixDeltaMs", data.getFixTimeMs() - timeMs);
        
        final double lat = data.getLatitude();
        final double lon = data.getLongitude();
        final double horAcc = data.getAccuracy().asMeters();
        final double heading = data.getBearing().asDegrees();

        // The LAT preference gates all four generic notifications together, and LAT_GPS gates all
        // four GPS ones; both blocks can fire for the same fix.
        if (isPreferred(CruxDataType.LAT)) {
        	notifyInstantData(CruxDataType.LAT, timeMs, lat);
        	notifyInstantData(CruxDataType.LON, timeMs, lon);
        	notifyInstantData(CruxDataType.HOR_ACC, timeMs, horAcc);
        	notifyInstantData(CruxDataType.HEADING, timeMs, heading);
        }
        
        if (isPreferred(CruxDataType.LAT_GPS)) {
        	notifyInstantData(CruxDataType.LAT_GPS, timeMs, lat);
        	notifyInstantData(CruxDataType.LON_GPS, timeMs, lon);
        	notifyInstantData(CruxDataType.HOR_ACC_GPS, timeMs, horAcc);
        	notifyInstantData(CruxDataType.HEADING_GPS, timeMs, heading);
        }

        // Stored only after notifying, so the next call compares against this fix.
        mData = data;
    }
        
	@NonNull
	private StdValue getHeading() {
		// Reads the capability directly rather than mData, so it returns whatever fix the
		// capability holds now, even one not yet pushed; it returns Waiting until a fix exists.
		// The other three getters follow the same pattern.
		final Gps.Data data = mCap.getGpsData();
	    if (data != null) {
	        final double heading = data.getBearing().asDegrees();
	        return StdValue.Known(HEADING_GPS, data.getTimeMs(), heading);
	    }
	    else {
	        return StdValue.Waiting(HEADING_GPS);
	    }
    }
    
	@NonNull
    private StdValue getHorAcc() {
		final Gps.Data data = mCap.getGpsData();
	    if (data != null) {
	        final double HorAcc = data.getAccuracy().asMeters();
	        return StdValue.Known(HOR_ACC_GPS, data.getTimeMs(), HorAcc);
	    }
	    else {
	        return StdValue.Waiting(HOR_ACC_GPS);
	    }
    }
        
	@NonNull
	private StdValue getLat() {
		final Gps.Data data = mCap.getGpsData();
	    if (data != null) {
	        return StdValue.Known(LAT_GPS, data.getTimeMs(), data.getLatitude());
	    }
	    else {
	        return StdValue.Waiting(LAT_GPS);
	    }
    }
        
	@NonNull
	private StdValue getLon() {
		final Gps.Data data = mCap.getGpsData();
	    if (data != null) {
	        return StdValue.Known(LON_GPS, data.getTimeMs(), data.getLongitude());
	    }
	    else {
	        return StdValue.Waiting(LON_GPS);
	    }
    }

    @Override
    public void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event) {
    	super.onSessionEvent(stdWorkoutId, event);
    	
    	switch (event) {
    	case START :
    		// Export is enabled only when this config file exists. A log file that cannot be
    		// obtained becomes a null path for setCsvExportPaths.
    		if (StdFileManager.isSdCfgFileExists("cfg_StdLocationProcessorGps_LogToCsv")) {
    			StdFileManager fm = StdFileManager.get();
    			
    			File fixFile = fm.getLogFile("GPSDevice-fix.csv", true);
    			String fixPath = (fixFile != null) ? fixFile.getAbsolutePath() : null;
    			
    			File satsFile = fm.getLogFile("GPSDevice-sats.csv", true);
    			String satsPath = (satsFile != null) ? satsFile.getAbsolutePath() : null;
    			
    			GPSDevice.setCsvExportPaths(fixPath, satsPath);
    		}
        	break;
    	case STOP :
        	// Clears both paths on every STOP, whether or not export was enabled at START.
        	GPSDevice.setCsvExportPaths(null, null);
        	break;
    	default:
    		break;
    	}
    }

	@Override
	public String toString() {
		return "StdLocationProcessorGps []";
	}

	
}
