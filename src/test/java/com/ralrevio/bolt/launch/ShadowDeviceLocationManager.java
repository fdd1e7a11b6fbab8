/*
 * Shadows LocationManager, with state kept per instance. GpsStatus listeners sit in an ordered
 * set, and the first GPS location simulated posts one GPS_EVENT_FIRST_FIX to them on the main
 * looper. Test providers live in a map from name to the enabled state of the real provider they
 * replaced, so removing one can restore that state or drop a provider that never existed. Every
 * test-provider call except add first checks that the name was added. Locations set on a test
 * provider go through simulateLocation, so a GPS test provider also triggers the first-fix report.
 */
package com.ralrevio.bolt.launch;

import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part: location as the device's older Android had it. GpsStatus listeners are accepted (Robolectric
 * refuses them above API 30) and told of the first fix when a GPS location arrives; test providers take any power
 * and accuracy value, replace the provider of their name, deliver the locations set on them to its listeners, and
 * give the real provider back when removed. Registered for every test and the start command in
 * robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {

    /**
     * A listener added twice is kept once, and listeners are told in the order they were added.
     */
    private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();

    /** Test provider name, and whether the real provider it replaced was enabled (null: there was none). */
    private final Map<String, Boolean> testProviders = new HashMap<>();

    /**
     * Guarded by gpsStatusListeners' lock; once set it is never reset, so only the first fix is
     * ever reported.
     */
    private boolean gpsFixed;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.add(listener);
        }
        // Always true: no listener is refused, whatever the API level.
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.remove(listener);
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // A given status is returned unfilled; for null, an empty one is made reflectively through
        // GpsStatus.createEmpty.
        return status != null ? status : ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
    }

    @Override
    public void simulateLocation(String provider, Location... locations) {
        super.simulateLocation(provider, locations);
        // Only a GPS call with at least one location counts as a fix; other providers and empty
        // calls report nothing.
        if (LocationManager.GPS_PROVIDER.equals(provider) && locations.length > 0) {
            tellGpsStatus();
        }
    }

    /** The first GPS fix is reported to the status listeners, on the main thread as the device does. */
    private void tellGpsStatus() {
        final List<GpsStatus.Listener> listeners;
        synchronized (gpsStatusListeners) {
            if (gpsFixed) {
                return;
            }
            gpsFixed = true;
            // Listeners are copied under the lock and told outside it, so a listener can add or
            // remove listeners during the callback.
            listeners = new ArrayList<>(gpsStatusListeners);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (GpsStatus.Listener listener : listeners) {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }
        });
    }

    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite,
                                   boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude,
                                   boolean supportsSpeed, boolean supportsBearing, int powerRequirement,
                                   int accuracy) {
        synchronized (testProviders) {
            // The passive provider, and a name already added as a test provider, are refused with
            // IllegalArgumentException.
            if (LocationManager.PASSIVE_PROVIDER.equals(name)) {
                throw new IllegalArgumentException("Cannot mock the passive location provider");
            }
            if (testProviders.containsKey(name)) {
                throw new IllegalArgumentException("Provider \"" + name + "\" already exists");
            }
            // Records whether a real provider of that name existed and was enabled: over an
            // enabled gps this stores true, and for a new name such as "mock" it stores null.
            testProviders.put(name, hasProvider(name) ? isProviderEnabled(name) : null);
        }
        // The older Android took any value; the host's provider properties take only the Criteria ranges
        setProviderProperties(name, new ProviderProperties(requiresNetwork, requiresSatellite, requiresCell,
                hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing,
                clamp(powerRequirement, Criteria.POWER_LOW, Criteria.POWER_HIGH),
                clamp(accuracy, Criteria.ACCURACY_FINE, Criteria.ACCURACY_COARSE)));
        // A new test provider starts disabled, even over an enabled real one, until
        // setTestProviderEnabled turns it on.
        setProviderEnabled(name, false);
    }

    @Implementation
    protected void removeTestProvider(String name) {
        Boolean realEnabled;
        synchronized (testProviders) {
            checkTestProvider(name);
            // checkTestProvider has already made sure the key exists, so a null here means no real
            // provider was replaced, not a missing entry.
            realEnabled = testProviders.remove(name);
        }
        if (realEnabled == null) {
            // A provider made only for the test is dropped, while a replaced real one gets its
            // former enabled state back.
            removeProvider(name);
        } else {
            setProviderEnabled(name, realEnabled);
        }
    }

    @Implementation
    protected void setTestProviderEnabled(String name, boolean enabled) {
        checkTestProvider(name);
        setProviderEnabled(name, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String name, Location location) {
        checkTestProvider(name);
        // Going through simulateLocation delivers the location to listeners and, for gps, the
        // first-fix report.
        simulateLocation(name, location);
    }

    @Implementation
    protected void clearTestProviderEnabled(String name) {
        // The three clear methods only check the name; enabled state, location and status are left
        // as they were.
        checkTestProvider(name);
    }

    @Implementation
    protected void clearTestProviderLocation(String name) {
        checkTestProvider(name);
    }

    @Implementation
    protected void clearTestProviderStatus(String name) {
        checkTestProvider(name);
    }

    private void checkTestProvider(String name) {
        // Takes the map's lock, so a check sees adds and removes made on other threads.
        synchronized (testProviders) {
            if (!testProviders.containsKey(name)) {
                throw new IllegalArgumentException("Provider \"" + name + "\" unknown");
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        // clamp(0, POWER_LOW, POWER_HIGH) gives POWER_LOW (1); clamp(5, ACCURACY_FINE,
        // ACCURACY_COARSE) gives ACCURACY_COARSE (2); in-range values pass through unchanged.
        return Math.max(min, Math.min(max, value));
    }
}
