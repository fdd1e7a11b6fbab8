/*
 * Hosts a mapsforge map inside a RelativeLayout and keeps it in step with the user's position, the
 * selected route and the breadcrumb trail. start() builds the map view and its layer stack, and
 * stop() destroys it. refreshView() runs on each changed layout and may be called at any time; it
 * returns early while no map view exists or the view has no height yet. Each refresh picks a
 * location from BMapManager, a tracking mode from the heading flag and the navigation state, and a
 * status message, then recenters, rotates and offsets the map and places the marker image.
 * mLastLatLong and mLastTrackingMode carry over between refreshes so that moves under 10 m are
 * skipped.
 */
package com.ralrevio.bolt.ui.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.routes.BNavigationInfo;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Log;
import com.ralrevio.maps.mapsforge.graphics.BMapGraphicsFactory;
import com.ralrevio.maps.mapsforge.layer.overlay.BMapPolyline;
import com.ralrevio.maps.mapsforge.layer.overlay.BMapRouteLayer;
import com.ralrevio.maps.mapsforge.reader.BMapDataStore;
import com.ralrevio.maps.mapsforge.view.MapsforgeView;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.stdsensors.StdLocation;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdFormatter;

import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MapScaleBar;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

/**
 * Map view showing the user location, the selected route and the breadcrumb trail.
 */
public class BMapView extends RelativeLayout {

    @NonNull
    private static final String TAG = "BMapView";

    /**
     * Zoom limits applied to the map model in createMapView(), so zoomIn() and zoomOut() stay
     * within levels 9 to 17.
     */
    private static final byte MIN_ZOOM = (byte) 9;
    private static final byte MAX_ZOOM = (byte) 17;

    /**
     * Chooses FOLLOW_WITH_HEADING over FOLLOW at the next refresh; navigation overrides both.
     */
    private boolean mFollowWithHeading = false;

    private MapsforgeView mMapView;

    /**
     * Added as the topmost layer in reloadMapLayers(); refreshView() moves it to each location but
     * hides it in every mode except NONE.
     */
    private Circle mLocationOverlay;

    /**
     * Baseline for the 10 m redraw check; null forces the next refresh with a location to redraw.
     */
    private LatLong mLastLatLong;
    private int mLastTrackingMode;

    private TextView mStatusLabel;
    private TextView mDebugLabel;

    private ImageView mCompassImageView;
    private ImageView mLocationImageView;
    /**
     * Pixel height of the decoded marker bitmap, used for the map offset and bottom margin in the
     * heading-up modes.
     */
    private float mLocationImageHeight;

    private BMapRouteLayer mRouteLayer;
    private BMapPolyline mBreadcrumbLayer;

    public BMapView(Context context) {
        super(context);
    }

    public BMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only these two constructors inflate the layout and look up the labels and images that
        // refreshView() uses.
        inflate();
    }

    public BMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate();
    }

    @SuppressLint("SetTextI18n")
    public void refreshView() {
        if (mMapView == null) {
            Log.v(TAG, "refreshView mapView not ready");
            return;
        }

        // Before the first layout the height is 0, so the offsets below cannot be computed;
        // onLayout() calls back once the size is known.
        if (getHeight() == 0) {
            mMapView.setVisibility(INVISIBLE);
            mLocationOverlay.setVisible(false);
            mLocationImageView.setVisibility(INVISIBLE);

            Log.v(TAG, "refreshView unknown view size");
            return;
        }

        mMapView.setVisibility(VISIBLE);

        final BRouteManager routeManager = BRouteManager.get();
        final BNavigationInfo navigationInfo = routeManager.getNavigationInfo();

        final boolean outdoorMode = StdSensorManager.get().isOutdoorMode();
        boolean showLocation = outdoorMode;
        // Starts from the user's heading preference; NAVIGATION replaces it below whenever
        // navigation info exists.
        int trackingMode = mFollowWithHeading ? BMapViewUserTrackingMode.FOLLOW_WITH_HEADING : BMapViewUserTrackingMode.FOLLOW;

        final BMapManager mapManager = BMapManager.get();

        // Falls back in order: the location from getLocation(), then getRawLocation(), then the
        // last saved location; the two flags record which fallback was used for the status label.
        StdLocation location = mapManager.getLocation();
        boolean usingCourseLocation = false;
        if (location == null) {
            Log.v(TAG, "refreshView: Trying couse location");
            location = mapManager.getRawLocation();
            usingCourseLocation = true;
        }

        boolean usingSavedLocation = false;
        if (location == null) {
            Log.v(TAG, "refreshView: Trying last saved location");
            location = mapManager.getLastSavedLocation();
            usingSavedLocation = true;
            showLocation = false; // Don't show the location marker when using an old saved location
        }

        if (navigationInfo != null) {
            trackingMode = BMapViewUserTrackingMode.NAVIGATION;
            showLocation = true; // Always show location during navigation
        }

        final MapViewPosition mapViewPosition = mMapView.getModel().mapViewPosition;

        boolean isDev = BCfgManager.get().getUserProfile().isDev();

        if (isDev) {
            // Developer profiles see the current zoom level, e.g. "z15".
            mDebugLabel.setText("z" + mapViewPosition.getZoomLevel());
            mDebugLabel.setVisibility(VISIBLE);
        } else {
            mDebugLabel.setText("");
            mDebugLabel.setVisibility(INVISIBLE);
        }

        // Only the first matching status is shown: route loading, map data loading for more than
        // 1000 ms, GPS off outside navigation, a saved location, a raw location, then (for
        // developers during navigation) the navigation state with the distance to the end.
        if (routeManager.isSelectRouteInProgress()) {
            mStatusLabel.setText(R.string.map_loading_route);
            mStatusLabel.setVisibility(VISIBLE);
        } else if (mapManager.getMapDataStore().getLoadingTimeMillis() > 1000) {
            mStatusLabel.setText(R.string.map_loading);
            mStatusLabel.setVisibility(VISIBLE);
        } else if (!outdoorMode && navigationInfo == null) {
            mStatusLabel.setText(R.string.map_gps_disabled);
            mStatusLabel.setVisibility(VISIBLE);
        } else if (usingSavedLocation) {
            mStatusLabel.setText(R.string.map_gps_aquiring);
            mStatusLabel.setVisibility(VISIBLE);
        } else if (usingCourseLocation) {
            mStatusLabel.setText(R.string.map_gps_poor);
            mStatusLabel.setVisibility(VISIBLE);
        } else if (isDev && navigationInfo != null) {
            double distToDestI = navigationInfo.getDistanceToEnd().asMeters();

            String txt = navigationInfo.getState() + " " + StdFormatter.get().fmtDistance(distToDestI, false);

            mStatusLabel.setText(txt);
            mStatusLabel.setVisibility(VISIBLE);
        } else {
            mStatusLabel.setVisibility(INVISIBLE);
        }

        if (location != null) {
            LatLong latLong = new LatLong(location.latDeg, location.lonDeg);

            // A redraw is skipped only when the tracking mode is unchanged and the new point lies
            // within 10 m of the last drawn one; e.g. a 6 m move in FOLLOW returns here, while
            // switching to NAVIGATION redraws even without moving. The status and debug labels
            // have already been updated.
            if (mLastLatLong != null && (mLastTrackingMode == trackingMode)) {
                double distance = GeoLocation.distanceBetweenM(latLong.latitude, latLong.longitude, mLastLatLong.latitude, mLastLatLong.longitude);

                // Nothing to change, don't draw
                if (distance < 10) {
                    Log.v(TAG, "refreshView small distance, don't redraw", distance);
                    return;
                }
            }

            if (mRouteLayer != null) {
                Log.v(TAG, "refreshView updating route later");
                mRouteLayer.setNavigationInfo(navigationInfo);
            }
            mLocationOverlay.setLatLong(latLong);

            // Changing this params object's rules and margins moves the marker image inside this
            // RelativeLayout.
            RelativeLayout.LayoutParams pms = (LayoutParams) mLocationImageView.getLayoutParams();

            if (mBreadcrumbLayer != null) {
                // The trail length limit is cleared on every redraw and set again only in
                // NAVIGATION mode.
                mBreadcrumbLayer.setMaxLength(null);
            }

            switch (trackingMode) {
                // North-up without recentering; the location is shown by the circle overlay rather
                // than the marker image.
                case BMapViewUserTrackingMode.NONE:
                    mMapView.setHeading(0);
                    mMapView.setOffset(0, 0);
                    mLocationOverlay.setVisible(showLocation);

                    mLocationImageView.setVisibility(INVISIBLE);
                    pms.removeRule(ALIGN_PARENT_BOTTOM);
                    pms.setMargins(0, 0, 0, 0);
                    break;
                // North-up map centered on the user; the marker image itself rotates to show the
                // heading.
                case BMapViewUserTrackingMode.FOLLOW:
                    mMapView.setHeading(0);
                    mMapView.setOffset(0, 0);
                    mapViewPosition.setCenter(latLong);
                    mCompassImageView.setRotation(0);
                    mLocationOverlay.setVisible(false);

                    // Bitmap pivot was set to its center in inflate(), so this rotation spins the
                    // marker in place.
                    mLocationImageView.setRotation((float) location.headingDeg);
                    mLocationImageView.setVisibility(showLocation ? VISIBLE : INVISIBLE);
                    pms.removeRule(ALIGN_PARENT_BOTTOM);
                    pms.setMargins(0, 0, 0, 0);
                    break;
                case BMapViewUserTrackingMode.FOLLOW_WITH_HEADING:
                    // Map turns so the heading points up, and the compass is counter-rotated by
                    // the same angle; e.g. a heading of 30 rotates the compass by -30.
                    mMapView.setHeading((float) location.headingDeg);
                    // The vertical offset is half the view height minus the marker height minus 5
                    // px; e.g. with a height of 800 and a 60 px marker it is 400 - 60 - 5 = 335.
                    // getHeight() / 2 is integer division.
                    mMapView.setOffset(0, (getHeight() / 2) - mLocationImageHeight - 5);
                    mapViewPosition.setCenter(latLong);
                    mCompassImageView.setRotation((float) -location.headingDeg);
                    mLocationOverlay.setVisible(false);

                    mLocationImageView.setRotation(0);
                    mLocationImageView.setVisibility(showLocation ? VISIBLE : INVISIBLE);
                    // Pins the marker to the bottom edge with a bottom margin of marker height
                    // minus 10, e.g. 50 px for a 60 px marker.
                    pms.setMargins(0, 0, 0, (int) (mLocationImageHeight - 10));
                    pms.addRule(ALIGN_PARENT_BOTTOM);
                    break;
                case BMapViewUserTrackingMode.NAVIGATION:
                    // During navigation only the last 400 m of the breadcrumb trail are kept; the
                    // null check always holds here because the limit was cleared above.
                    if (mBreadcrumbLayer != null) {
                        if (mBreadcrumbLayer.getMaxLength() == null) {
                            mBreadcrumbLayer.setMaxLength(Distance.fromMeters(400));
                        }
                    }

                    // Same heading-up layout and marker placement as FOLLOW_WITH_HEADING.
                    mMapView.setHeading((float) location.headingDeg);
                    mMapView.setOffset(0, (getHeight() / 2) - mLocationImageHeight - 5);
                    mapViewPosition.setCenter(latLong);
                    mCompassImageView.setRotation((float) -location.headingDeg);
                    mLocationOverlay.setVisible(false);

                    mLocationImageView.setRotation(0);
                    mLocationImageView.setVisibility(showLocation ? VISIBLE : INVISIBLE);
                    pms.setMargins(0, 0, 0, (int)  (mLocationImageHeight - 10));
                    pms.addRule(ALIGN_PARENT_BOTTOM);
                    break;
            }

            // Saved only after a redraw from a live location, as the baseline for the 10 m check.
            mLastLatLong = usingSavedLocation ? null : latLong;
            mLastTrackingMode = trackingMode;
        } else {
            // With no location at all the map returns to north-up and both position markers are
            // hidden.
            mMapView.setHeading(0);
            mLocationOverlay.setVisible(false);
            mLocationImageView.setVisibility(INVISIBLE);
        }

        Log.v(TAG, "LoadingTime :", mapManager.getMapDataStore().getLoadingTimeMillis());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A size change is what lets a refresh skipped for a zero height run again.
        if (changed) {
            refreshView();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ZOOM SUPPORT
    // ---------------------------------------------------------------------------------------------

    @NonNull
    private MapViewPosition mapViewPosition() {
        return mMapView.getModel().mapViewPosition;
    }

    public  byte zoomIn() {
        // The false argument asks mapsforge to zoom without animation; the returned level is read
        // back after the change, so at the 17 cap it stays 17.
        mapViewPosition().zoomIn(false);
        Log.v(TAG, "zoomIn", mapViewPosition().getZoomLevel());
        return mapViewPosition().getZoomLevel();
    }

    public byte zoomOut() {
        mapViewPosition().zoomOut(false);
        Log.v(TAG, "zoomOut", mapViewPosition().getZoomLevel());
        return mapViewPosition().getZoomLevel();
    }

    // ---------------------------------------------------------------------------------------------
    // INITIALIZATION
    // ---------------------------------------------------------------------------------------------

    private void inflate() {
        // Attaches R.layout.map_view directly to this layout; the map view itself is added later
        // into mv_content by createMapView().
        LayoutInflater.from(getContext()).inflate(R.layout.map_view, this, true);

        mStatusLabel = (TextView) findViewById(R.id.mv_status);
        mDebugLabel = (TextView) findViewById(R.id.mv_debugInfo);

        mLocationImageView = (ImageView) findViewById(R.id.mv_userImageView);

        BitmapFactory.Options locOpts = new BitmapFactory.Options();
        // Options receives the decoded bitmap's outWidth and outHeight, which set the rotation
        // pivot at the bitmap center and the marker height used by refreshView().
        Bitmap circleImage = BitmapFactory.decodeResource(getResources(), R.drawable.map_user_location, locOpts);
        mLocationImageView.setImageBitmap(circleImage);
        mLocationImageView.setPivotX(locOpts.outWidth / 2);
        mLocationImageView.setPivotY(locOpts.outHeight / 2);
        mLocationImageHeight = locOpts.outHeight;

        mCompassImageView = (ImageView) findViewById(R.id.mv_compassImageView);

        BitmapFactory.Options compassOpts = new BitmapFactory.Options();
        Bitmap compassImage = BitmapFactory.decodeResource(getResources(), R.drawable.map_compass, compassOpts);
        mCompassImageView.setImageBitmap(compassImage);
        mCompassImageView.setPivotX(compassOpts.outWidth / 2);
        mCompassImageView.setPivotY(compassOpts.outHeight / 2);

        // In the layout editor the status label shows the loading text for preview; at runtime it
        // starts hidden until refreshView() picks a message.
        if (!isInEditMode()) {
            mStatusLabel.setVisibility(INVISIBLE);
        } else {
            mStatusLabel.setText(R.string.map_loading);
        }
    }

    private void createMapView() {
        BMapManager mapManager = BMapManager.get();

        Context context = getContext();
        // The map view is built on the model held by BMapManager, so position and zoom come from
        // that shared model.
        mMapView = new MapsforgeView(context, null, mapManager.getMapsforgeModel());
        mMapView.setClickable(true);

        MapScaleBar invisibleMapScaleBar = mMapView.getMapScaleBar();
        invisibleMapScaleBar.setVisible(true);

        // The scale bar uses metric or imperial units according to the user's speed and distance
        // setting.
        if (BCfgManager.get().isUserMetric_SpeedDistance()) {
            invisibleMapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
        } else {
            invisibleMapScaleBar.setDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
        }

        Model model = mMapView.getModel();
        model.displayModel.setBackgroundColor(-2);
        model.mapViewPosition.setZoomLevelMax(MAX_ZOOM);
        model.mapViewPosition.setZoomLevelMin(MIN_ZOOM);

        mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Paint circlePaint = BMapGraphicsFactory.INSTANCE.createPaint();
        // A zero-radius circle at (0, 0), hidden until refreshView() moves it to a location.
        mLocationOverlay = new FixedPixelCircle(new LatLong(0, 0), 0, circlePaint, null);
        mLocationOverlay.setVisible(false);

        LinearLayout content = (LinearLayout) findViewById(R.id.mv_content);
        content.addView(mMapView);
    }

    /**
     * Must run before reloadMapLayers(), getLayers() or the zoom methods, which all dereference
     * mMapView.
     */
    public void start() {
        Log.i(TAG, "start");

        // Creates the view and layers only while mMapView is null. stop() resets it.
        if (mMapView == null) {
            // Order matters: reloadMapLayers() needs the map view and the location overlay created
            // here, and refreshView() needs both.
            createMapView();

            reloadMapLayers();
            refreshView();
        }
    }

    public void stop() {
        Log.i(TAG, "stop");

        if (mMapView != null) {
            // Destroys and detaches the map view; a later start() creates a fresh one.
            mMapView.destroy();
            ((LinearLayout) findViewById(R.id.mv_content)).removeView(mMapView);
            mMapView = null;
            // The next start() builds a new view, so its first refresh must redraw.
            mLastLatLong = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // LAYERS SUPPORT
    // ---------------------------------------------------------------------------------------------

    @NonNull
    private TileRendererLayer createTileRenderer(@NonNull TileCache world, MapDataStore worldStore) {
        MapViewPosition mapViewPosition = mMapView.getModel().mapViewPosition;
        // Passes isTransparent false, renderLabels false and cacheLabels true, so labels are kept
        // in the label store for a LabelLayer to draw instead of being drawn into tiles.
        TileRendererLayer tileRendererLayer = new TileRendererLayer(world, worldStore, mapViewPosition, false, false, true, BMapGraphicsFactory.INSTANCE);
        tileRendererLayer.setXmlRenderTheme(BMapManager.get().createRenderTheme());
        return tileRendererLayer;
    }

    @NonNull
    public BMapPolyline createBreadcrumbPolyline(@NonNull CopyOnWriteArrayList<GeoLocation> locations) {
        Paint paint = BMapGraphicsFactory.INSTANCE.createPaint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(12f);
        paint.setStyle(Style.STROKE);

        BMapPolyline overlay = new BMapPolyline(locations, paint, AndroidGraphicFactory.INSTANCE);
        overlay.setAutoWidth(true);
        return overlay;
    }

    @NonNull
    public BMapRouteLayer createRoutePolyline(@NonNull RouteImplem route) {
        org.mapsforge.core.graphics.Bitmap finishImage =
               AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.map_finish));

        return new BMapRouteLayer(route, BMapGraphicsFactory.INSTANCE, finishImage);
    }

    /**
     * Rebuilds the whole stack from scratch; mapsforge draws layers in list order, so world, user
     * and base tiles sit under the route, then the breadcrumb, labels and finally the location
     * overlay.
     */
    public void reloadMapLayers() {
        Layers layers = mMapView.getLayerManager().getLayers();
        layers.clear();

        BMapManager mapManager = BMapManager.get();

        MapDataStore worldStore = mapManager.getWorldMapDataStore();

        // World and user maps are optional and are added only when BMapManager has a data store
        // for them; the base map is always added.
        if (worldStore != null) {
            TileCache world = mapManager.getWorldMapTileCache();
            layers.add(createTileRenderer(world, worldStore));
        }

        MapDataStore userStore = mapManager.getUserMapDataStore();

        if (userStore != null) {
            TileCache user = mapManager.getUserMapTileCache();
            layers.add(createTileRenderer(user, userStore));
        }

        // Add Base Map
        BMapDataStore baseStore = mapManager.getMapDataStore();
        TileCache base = mapManager.getMapTileCache();
        TileRendererLayer tileRendererLayer = createTileRenderer(base, baseStore);
        layers.add(tileRendererLayer);

        RouteImplem route = BRouteManager.get().getSelectedRoute();

        if (route != null) {
            mRouteLayer = createRoutePolyline(route);
            layers.add(mRouteLayer);
        }

        mBreadcrumbLayer = createBreadcrumbPolyline(mapManager.getBreadcrumbLatLongs());
        layers.add(mBreadcrumbLayer);

        // Labels come from the base map renderer's label store only, drawn above the route and
        // breadcrumb.
        LabelLayer labelLayer = new LabelLayer(BMapGraphicsFactory.INSTANCE,
                                               tileRendererLayer.getLabelStore());
        layers.add(labelLayer);
        // Adds the circle overlay created by createMapView() on top of all other layers.
        layers.add(mLocationOverlay);
    }

    @NonNull
    public Layers getLayers() {
        return mMapView.getLayerManager().getLayers();
    }

    /**
     * Takes effect at the next refreshView() call.
     */
    public void setFollowWithHeading(boolean followWithHeading) {
        mFollowWithHeading = followWithHeading;
    }
}
