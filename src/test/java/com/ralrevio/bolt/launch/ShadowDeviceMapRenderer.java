/*
 * Replaces the native map renderer's calls with plain Java. Setting a style or moving the camera
 * posts an onMapChanged code to the map view. Adding markers or polylines hands out increasing
 * ids, while point queries find nothing and projection is a linear scale. A snapshot is a blank
 * PNG of the view's size. Every report reaches the map view reflectively through its mapView field
 * and is posted to the main looper, so it arrives after the triggering call returns; the nested
 * classes and empty static initializers only skip class initialization.
 */
package com.ralrevio.bolt.launch;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: Mapbox's map renderer is a native library that the AAR ships for the device's Android, which this
 * host's JVM cannot load. Mapbox's classes stay, without the library: robolectric.properties names the classes with
 * native calls (instrumentedPackages), which then draw nothing and answer zero, null or false, and these shadows
 * skip the static starts that only load the library. As the renderer does, the map reports its style loaded once it
 * is set and its region changed after each camera move, gives ids to the markers and polylines added (none is found
 * under a point), turns places into pixels and back (a plain projection), and takes a snapshot: a plain bitmap of
 * the view's size.
 * Registered for every test and the start command in robolectric.properties.
 */
@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowDeviceMapRenderer {

    /** mbgl's MapChange values the map view acts on. */
    private static final int REGION_DID_CHANGE = 3;

    /**
     * Reported for every style URL set, since no style is actually fetched.
     */
    private static final int DID_FINISH_LOADING_STYLE = 14;

    /** The plain projection's pixels a degree: nothing is drawn, so any scale that turns back will do. */
    private static final double PX_PER_DEG = 1000;

    @RealObject
    private Object nativeMapView;

    /** The ids the renderer gives the annotations added. */
    private long lastAnnotationId;

    @Implementation
    protected void nativeSetStyleUrl(long ptr, String url) {
        // The URL is ignored; only the change code is posted.
        changed(DID_FINISH_LOADING_STYLE);
    }

    @Implementation
    protected void nativeJumpTo(long ptr, double angle, double lat, double lon, double pitch, double zoom) {
        // Every jump reports a region change, even when the camera does not move; the coordinates
        // are ignored.
        changed(REGION_DID_CHANGE);
    }

    @Implementation
    protected void nativeEaseTo(long ptr, double angle, double lat, double lon, long duration, double pitch,
                                double zoom, boolean easing) {
        // An eased move reports at once, without waiting out the duration.
        changed(REGION_DID_CHANGE);
    }

    @Implementation
    protected long[] nativeAddMarkers(long ptr, Marker[] markers) {
        // One id per marker, in order; an empty array gets an empty result.
        return ids(markers.length);
    }

    @Implementation
    protected long[] nativeAddPolylines(long ptr, Polyline[] polylines) {
        return ids(polylines.length);
    }

    @Implementation
    protected long[] nativeQueryPointAnnotations(long ptr, RectF rect) {
        // Always empty, so a tap never hits an annotation.
        return new long[0];
    }

    @Implementation
    protected PointF nativePixelForLatLng(long ptr, double lat, double lon) {
        // Longitude becomes x and latitude is negated into y, which grows downward; (45.0, 7.0)
        // maps to (7000, -45000), with no zoom or offset.
        return new PointF((float) (lon * PX_PER_DEG), (float) (-lat * PX_PER_DEG));
    }

    @Implementation
    protected LatLng nativeLatLngForPixel(long ptr, float x, float y) {
        // The inverse of nativePixelForLatLng up to float rounding: (7000, -45000) gives back
        // (45.0, 7.0).
        return new LatLng(-y / PX_PER_DEG, x / PX_PER_DEG);
    }

    @Implementation
    protected void nativeScheduleTakeSnapshot(long ptr) {
        View view = mapView();
        // Width and height are at least 1, because createBitmap refuses 0, which a view not yet
        // laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes go to the map view's onSnapshotReady(byte[]) on the main looper.
        report("onSnapshotReady", ClassParameter.from(byte[].class, png.toByteArray()));
    }

    private long[] ids(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            // Pre-increment, so ids start at 1 and are shared by markers and polylines on one
            // NativeMapView: two markers then one polyline get 1, 2 and 3.
            ids[i] = ++lastAnnotationId;
        }
        return ids;
    }

    private void changed(int change) {
        report("onMapChanged", ClassParameter.from(int.class, change));
    }

    /** The renderer reports to the map view on the main thread after the call, as the device's does. */
    private void report(String method, ClassParameter<?> value) {
        View view = mapView();
        // The view is fetched now, but the method is looked up by name and parameter type only
        // when the posted task runs.
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(view, method, value));
    }

    /** The map view the renderer reports to (NativeMapView's own methods name classes the AAR leaves out). */
    private View mapView() {
        return ReflectionHelpers.getField(nativeMapView, "mapView");
    }

    /**
     * Replaces the whole static initializer, so any other static set-up it held is skipped too.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * The nested shadows only replace these classes' static initializers; they shadow no other
     * method.
     */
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
