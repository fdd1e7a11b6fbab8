package com.ralrevio.bolt.launch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Mapbox's map renderer is a native library that the AAR ships for the device's Android, which this
 * host's JVM cannot load. Mapbox's classes stay, without the library: robolectric.properties names the classes with
 * native calls (instrumentedPackages), which then draw nothing and answer zero, null or false, and these shadows
 * skip the static starts that only load the library. Registered for every test and the start command in
 * robolectric.properties.
 */
@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowDeviceMapRenderer {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implements(className = "com.mapbox.mapboxsdk.offline.OfflineManager", isInAndroidSdk = false)
    public static class OfflineManager {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(className = "com.mapbox.mapboxsdk.offline.OfflineRegion", isInAndroidSdk = false)
    public static class OfflineRegion {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(className = "com.mapbox.mapboxsdk.net.NativeConnectivityListener", isInAndroidSdk = false)
    public static class NativeConnectivityListener {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }
}
