/*
 * Registers with the Android LocationManager for GPS updates and turns each fix into two
 * timestamped samples, one for speed and one for the full location, both kept on the shared state
 * object. The samples are readable through the getters and are also posted to two listener sets
 * through mCallbackHandler. Any state read or write happens while holding the state lock. Updates
 * arrive only between start, which also stores the context as the started marker, and stop, which
 * clears it, drops every listener and unregisters.
 */
package com.ralrevio.connector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SpeedProvider;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Responsible for
 * <p> - Listening to the GPS location services
 * <p> - Notifies when receiving GPS data
 */
@SuppressWarnings("MissingPermission")
public class GpsConnector implements SpeedProvider {

    public static interface Listener {
        void onGpsData(@NonNull GpsConnector.Data data);
    }

    public static class Data extends CapabilityData {

        private final @NonNull Location location;
        private final @NonNull GeoLocation geoLocation;

        public Data(long timestampMs, @NonNull Location location) {
            super(timestampMs);
            this.location = location;
            // The GeoLocation is converted once here, so repeated getGeoLocation calls reuse the
            // same object.
            geoLocation = GeoLocation.fromAndroidLocation(location);
        }

        public @NonNull Location getLocation() {
            return location;
        }

        public Distance getAccuracy() {
            return Distance.fromMeters(location.getAccuracy());
        }

        public Speed getSpeed() {
            return Speed.fromMps(location.getSpeed());
        }

        public @NonNull GeoLocation getGeoLocation() {
            return geoLocation;
        }

        /**
         * Reported accuracy is a radius in meters and a smaller one is better, so 8.5 m meets a 10
         * m requirement. Exactly 10 m also passes, since the comparison uses less-than-or-equal.
         */
        public boolean isAccurate(@NonNull Distance required) {
            float actual = location.getAccuracy();
            double desired = required.asMeters();
            return (actual <= desired);
        }
    }

    private static final Logger L = new Logger("GpsConnector");

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Nothing is stored or notified for a null fix, so the previous samples stay in place.
            if (location == null) {
                return;
            }
            // Both samples are built under the lock, so each getter returns one consistent sample
            // and never a half-written one. Each getter takes the lock on its own, so two separate
            // calls may still come from different fixes.
            synchronized (state) {
                final Speed speed = Speed.fromMetersPerSecond(location.getSpeed());
                L.d("onLocationChanged", location, speed);
                // Both samples share this receipt time from the device clock, not the fix's own
                // time. Speed listeners are notified before location listeners.
                final long nowMs = TimeInstant.nowMs();
                state.gpsSpeedData = new SpeedProvider.Data(nowMs, speed);
                notifyGpsSpeedData(state.gpsSpeedData);
                state.gpsData = new Data(nowMs, location);
                notifyGpsData(state.gpsData);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Every field here is touched only inside synchronized (state). A non-null context means
     * started.
     */
    private static class MustLock {
        private Context context;
        private GpsConnector.Data gpsData;
        private SpeedProvider.Data gpsSpeedData;
    }

    private final @NonNull Handler mCallbackHandler = new Handler(L.getTag());

    /**
     * Copy-on-write sets ignore duplicate registrations and allow iteration while listeners are
     * added or removed. A posted runnable iterates the set as it is when the runnable runs.
     */
    private final @NonNull
    CopyOnWriteArraySet<Listener> mGpsDataListeners = new CopyOnWriteArraySet<>();
    private final @NonNull
    CopyOnWriteArraySet<SpeedProvider.Listener> mSpeedProviderListeners = new CopyOnWriteArraySet<>();

    private final @NonNull MustLock state = new MustLock();

    public @NonNull
    GpsConnector addListener(@NonNull Listener listener) {
        mGpsDataListeners.add(listener);
        return this;
    }

    @Override
    public void addListener(@NonNull SpeedProvider.Listener listener) {
        mSpeedProviderListeners.add(listener);
    }

    public @Nullable
    Data getGpsData() {
        synchronized (state) {
            return state.gpsData;
        }
    }

    @Override
    public @Nullable SpeedProvider.Data getSpeedData() {
        synchronized (state) {
            return state.gpsSpeedData;
        }
    }

    public void removeListener(@NonNull Listener listener) {
        mGpsDataListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull SpeedProvider.Listener listener) {
        mSpeedProviderListeners.remove(listener);
    }

    public boolean start(@NonNull Context context) {
        synchronized (state) {
            // A second start is a no-op that reports success, even when called with a different
            // context.
            if (state.context != null) {
                L.i("start already started");
                return true;
            }
            L.i("start");

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                L.e("start no LocationManager");
                return false;
            }

            // The GPS provider needs fine permission. Before Android M, permissions are
            // granted at install, so no runtime check is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                L.e("start no permissions");
                return false;
            }

            // A minimum time of 0 and a minimum distance of 0 ask for every update the provider
            // produces. This overload delivers callbacks on the calling thread's Looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
            // The context is stored only after registration succeeds, so a failed start leaves the
            // connector stopped and start can be called again.
            state.context = context;
            return true;
        }
    }

    public void stop() {
        Context context;
        synchronized (state) {
            if (state.context == null) {
                L.i("stop already stopped");
                return;
            }
            L.i("stop");
            // The context is taken and cleared under the lock. The system calls after this run
            // outside the lock.
            context = state.context;
            state.context = null;
        }

        // Listeners are dropped on every stop, so callers must register again after restarting.
        mGpsDataListeners.clear();
        mSpeedProviderListeners.clear();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            L.e("stop no LocationManager");
            return;
        }

        // Here either fine or coarse permission is enough. Without both, the method returns early
        // and removeUpdates is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            L.e("stop no permissions");
            return;
        }

        locationManager.removeUpdates(mLocationListener);
    }

    private void notifyGpsData(final @NonNull Data data) {
        L.v("notifyGpsData", data);

        // Skips posting entirely when nobody is listening.
        if (mGpsDataListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mGpsDataListeners) {
                    listener.onGpsData(data);
                }
            }
        });
    }

    private void notifyGpsSpeedData(final @NonNull SpeedProvider.Data data) {
        L.v("notifyGpsSpeedData", data);

        if (mSpeedProviderListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpeedProvider.Listener listener : mSpeedProviderListeners) {
                    listener.onSpeedData(data);
                }
            }
        });
    }

    /**
     * Works without start. The passive provider returns the most recent cached fix from any
     * provider. The result is null when there is no LocationManager, when neither permission is
     * granted, or when nothing is cached.
     */
    public static @Nullable Location getLastKnownLocation(@NonNull Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }
}
