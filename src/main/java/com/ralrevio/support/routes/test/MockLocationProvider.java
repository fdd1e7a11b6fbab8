package com.ralrevio.support.routes.test;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class MockLocationProvider {
    
    /**
     * Holds the state that start, pushLocation, isRunning and shutdown read and write inside
     * synchronized (ML) blocks.
     */
    private static class MustLock {
        
        private boolean running;
        
        private Location lastLocation;
        
    }
    
    @NonNull
    private final Context mContext;
    
    @NonNull
    private final String mProviderName;
    
    @NonNull
    private final MustLock ML = new MustLock();
    
    @NonNull
    private final LocationManager mLocationManager;
    
    public MockLocationProvider(@NonNull Context ctx, @NonNull String providerName) {
        mContext = ctx;
        mProviderName = providerName;
        mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }
    
    /**
     * @return the last pushed {@link Location}.
     */
    public Location getLocation() {
        return ML.lastLocation;
    }
    
    /**
     * @return true if "Allow mock locations" is enabled in settings.
     */
    public static boolean isMockLocationAllowed(@NonNull Context ctx) {
        boolean isMockAllowed = false;
        
        try {
            int isMockAllowedInt =
                    Settings.Secure
                            .getInt(ctx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            
            // Any positive value counts as allowed. A missing setting leaves the result false.
            isMockAllowed = isMockAllowedInt > 0; // 1 if true, 0 otherwise
        } catch (Settings.SettingNotFoundException e) {
        }
        
        return isMockAllowed;
    }

    /**
     * @return true once {@link #start()} has enabled the test provider and until {@link #shutdown()} is called. 
     */
    public boolean isRunning() {
        synchronized (ML) {
            return ML.running;
        }
    }
    
    /**
     * Set up the mock location provider.
     */
    public void start() {
        // When mock locations are disallowed this returns silently and running stays false.
        if (!isMockLocationAllowed(mContext)) {
            return;
        }

        mLocationManager.addTestProvider(mProviderName,
                false/* requiresNetwork */,
                false/* requiresSatellite */,
                false/* requiresCell */,
                false/* hasMonetaryCost */,
                true/* supportsAltitude */,
                true/* supportsSpeed */,
                true/* supportsBearing */,
                0/* powerRequirement */,
                5/* accuracy */);
        mLocationManager.setTestProviderEnabled(mProviderName, true);

        synchronized (ML) {
            ML.running = true;
        }
    }

    /**
     * Push a geo location to the mock location provider.
     * <p>
     * Uses the current time as the time stamp.
     * <p>
     * Computes the bearing and speed from the last pushed location.
     * <p>
     * Sets the accuracy to 5M.
     * 
     * @param latDeg latitude
     * @param lonDeg longitude
     * @param elevM null doesn't push an altitude
     * @return the time stamp of the pushed location.
     */
    public long pushLocation(double latDeg, double lonDeg, Double elevM) {
        long ts = System.currentTimeMillis();
        return pushLocation(ts, latDeg, lonDeg, elevM);
    }
   
    /**
     * Push a geo location to the mock location provider.
     * <p>
     * Uses the given time stamp.
     * <p>
     * Computes the bearing and speed from the last pushed location.
     * <p>
     * Sets the accuracy to 5M.
     * 
     * @param latDeg latitude
     * @param lonDeg longitude
     * @param elevM null doesn't push an altitude
     * @return the time stamp of the pushed location.
     */
    public long pushLocation(long ts,
            double latDeg,
            double lonDeg,
            @Nullable Double elevM) {
        return pushLocation(ts,
                latDeg,
                lonDeg,
                elevM,
                null, // bearing
                null); // speed
    }
    
    /**
     * Push a geo location to the mock location provider.
     * <p>
     * Uses the given time stamp.
     * <p>
     * Sets the accuracy to 5M.
     * 
     * @param latDeg latitude
     * @param lonDeg longitude
     * @param elevM null does not push an altitude
     * @param optBearing null creates an approximate value based on the last location pushed
     * @param optSpeed null creates an approximate value based on the last location pushed
     * @return the time stamp of the pushed location.
     */
    public long pushLocation(long ts,
            double latDeg,
            double lonDeg,
            @Nullable Double elevM,
            @Nullable Float optBearing, // may be null
            @Nullable Float optSpeed) { // may be null
        // The provider name on the Location matches the one registered with addTestProvider.
        Location loc = new Location(mProviderName);

        loc.setLatitude(latDeg);
        loc.setLongitude(lonDeg);
        loc.setTime(ts);

        if (elevM != null) {
            loc.setAltitude(elevM);
        }
        
        final float bearing;
        if (optBearing != null) {
            bearing = optBearing;
        } else {
            synchronized (ML) {
                if (ML.lastLocation == null) {
                    bearing = 0;
                } else {
                    // Bearing runs from the previously pushed location to this one. The first push
                    // uses 0.
                    bearing = ML.lastLocation.bearingTo(loc);
                }
            }
        }
        loc.setBearing(bearing);
        
        final float speed;
        if (optSpeed != null) {
            speed = optSpeed;
        } else {
            synchronized (ML) {
                if (ML.lastLocation == null) {
                    speed = 0;
                } else {
                    float distance = ML.lastLocation.distanceTo(loc);
                    // Speed is distance over elapsed seconds. For example, 10 m covered in 2000 ms
                    // gives 2 s and 5 m/s. If ts equals the previous time, deltaT is 0 and the
                    // float division gives Infinity, or NaN when the distance is also 0.
                    float deltaT = (ts - ML.lastLocation.getTime()) / 1000f;
                    speed = distance / deltaT;
                }
            }
        }
        loc.setSpeed(speed);

        // setTestProviderLocation rejects a Location that lacks elapsed realtime or accuracy, so
        // both are always set.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        loc.setAccuracy(5f);

        try {
            // lastLocation is updated only after a successful push, so a rejected push does not
            // feed later bearing or speed. The timestamp is returned either way.
            synchronized (ML) {
                mLocationManager.setTestProviderLocation(mProviderName, loc);
                ML.lastLocation = loc;
            }
        } catch (Exception e) {
        }

        return ts;
    }

    /**
     * Shutdown the mock location provider.
     */
    public void shutdown() {
        // The first failing call skips the remaining cleanup calls. running is still cleared in
        // finally.
        try {
            mLocationManager.clearTestProviderLocation(mProviderName);
            mLocationManager.setTestProviderEnabled(mProviderName, false);
            mLocationManager.clearTestProviderEnabled(mProviderName);
            mLocationManager.clearTestProviderStatus(mProviderName);
            mLocationManager.removeTestProvider(mProviderName);
        } catch (Exception e) {
        } finally {
            synchronized (ML) {
                ML.running = false;
            }
        }
    }

}
