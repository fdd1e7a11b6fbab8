/*
 * Hosts a Mapbox map inside a view, adds a progress spinner and a go-to-my-location button, and
 * connects it to route, live-workout and transfer managers. Callers build a configuration Bundle
 * with the static helpers, forward their host's lifecycle calls, and call configure once the map
 * is ready. The map arrives asynchronously in onCreate; until then mMapBoxMap is null and most
 * setters return early. Changes from the object manager and the managers' listeners are coalesced
 * through mHandler into one camera update or one delayed snapshot. In bitmap factory mode the view
 * stays invisible and hands snapshots to a callback.
 */
package com.ralrevio.support.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mapbox.mapboxsdk.MapboxAccountManager;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.ralrevio.common.android.Screen;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdLifeCycleListener;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;
import com.ralrevio.support.stdworkout.StdWorkoutTransferStateManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StdMapView extends MapView implements StdLifeCycleListener {

    /**
     * Key of the Intent extra that holds the nested configuration Bundle; the keys below are read
     * and written only inside that nested Bundle.
     */
    private static final String CFG_BUNDLE                  = "bundle";
    private static final String CFG_SHOW_SELECTED_ROUTE     = "showSelectedRoute";
    private static final String CFG_SHOW_LIVE_WORKOUT       = "showLiveWorkout";
    private static final String CFG_SHOW_GO_TO_BUTTON       = "showGoToButton";
    private static final String CFG_SHOW_USER1              = "setShowUser";
    private static final String CFG_SET_GESTURES_ENABLED    = "setGesturesEnabled";   // setAllGesturesEnabled
    private static final String CFG_STD_WORKOUT_ID          = "stdWorkoutId";
    private static final String CFG_STD_ROUTE_ID            = "stdRouteId";

    /**
     * Wraps the settings in a nested Bundle under CFG_BUNDLE, so configure(Intent) on the
     * receiving side can read them back.
     */
    public static void populateIntent(@NonNull Intent intent,
                                      boolean showSelectedRoute,
                                      boolean showLiveWorkout,
                                      boolean showUser,
                                      boolean showGoToButton,
                                      boolean allGesturesEnabled,
                                      @Nullable StdWorkoutId stdWorkoutId,
                                      @Nullable StdRouteId stdRouteId) {
        intent.putExtra(CFG_BUNDLE, createBundle(showSelectedRoute, showLiveWorkout, showUser, showGoToButton, allGesturesEnabled, stdWorkoutId, stdRouteId));
    }

    @NonNull
    public static Bundle createBundle(@NonNull Intent intent) {
        Bundle bundle = intent.getBundleExtra(CFG_BUNDLE);
        if (bundle == null) {
            return new Bundle();
        } else {
            return bundle;
        }
    }

    /**
     * @return a Bundle holding the given configuration, to be read back by {@link #configure(Bundle)}.
     */
    @NonNull
    public static Bundle createBundle(boolean showSelectedRoute,
                                      boolean showLiveWorkout,
                                      boolean showUser,
                                      boolean showGoToButton,
                                      boolean allGesturesEnabled,
                                      @Nullable StdWorkoutId stdWorkoutId,
                                      @Nullable StdRouteId stdRouteId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(CFG_SHOW_SELECTED_ROUTE, showSelectedRoute);
        bundle.putBoolean(CFG_SHOW_LIVE_WORKOUT, showLiveWorkout);
        bundle.putBoolean(CFG_SHOW_GO_TO_BUTTON, showGoToButton);
        bundle.putBoolean(CFG_SHOW_USER1, showUser);
        bundle.putBoolean(CFG_SET_GESTURES_ENABLED, allGesturesEnabled);
        // The ids are written only when non-null, so a null id leaves its key out of the Bundle
        // entirely.
        if (stdWorkoutId != null) {
            stdWorkoutId.populateBundle(bundle, CFG_STD_WORKOUT_ID);
        }
        if (stdRouteId != null) {
            stdRouteId.populateBundle(bundle, CFG_STD_ROUTE_ID);
        }
        return bundle;
    }

    @NonNull
    public StdMapViewCameraManager getCameraManager() {
        return mCameraManager;
    }

    @NonNull
    public StdMapViewObjectManager getObjectManager() {
        return mObjectManager;
    }

    /**
     * Receiver for map events. Only onMapReady must be implemented; the other callbacks do nothing
     * by default.
     */
    public static abstract class StdMapViewParent {

        /**
         * @param mapView the view whose map is ready for interaction.
         */
        public abstract void onMapReady(@NonNull StdMapView mapView);

        /**
         * @param polylineKey       the key of the added polyline.
         * @param polylineOptions   the added polyline.
         */
        public void onPolylineAdded(@NonNull String polylineKey, @NonNull PolylineOptions polylineOptions) {
        }

        /**
         * @param polylineKey the key of the decoded route.
         * @param routeImplem the decoded route.
         */
        public void onRouteDecoded(@NonNull String polylineKey, @NonNull RouteImplem routeImplem) {
        }

        /**
         * @param latLng of where the user clicked.
         */
        public void onMapClick(@NonNull LatLng latLng) {
        }

    }

    /**
     * Tracks which MapView lifecycle calls have been passed to super, in the order DESTROYED,
     * CREATED, STARTED, RESUMED, so that missing or repeated calls from the host can be logged or
     * filled in.
     */
    private static enum LifeCycleState {
        DESTROYED, CREATED, STARTED, RESUMED,
    }

    public interface StdMapViewBitmapCallback {
        void onBitmap(@NonNull Bitmap bitmap);
    }

    /**
     * Placeholder parent used until init supplies a real one, so callbacks can be forwarded
     * without null checks.
     */
    @NonNull
    private static final StdMapViewParent STUB = new StdMapViewParent() {
        @Override
        public void onMapReady(@NonNull StdMapView mapView) {
        }
    };

    /**
     * Ids of clients that currently want the spinner shown; being a set, registering the same id
     * twice counts once.
     */
    @NonNull
    private final Set<String> mProgressClients = new HashSet<>();

    /**
     * Work queued by runWhenReady before the map exists; the getMapAsync callback runs it in the
     * order it was added.
     */
    @NonNull
    private final List<Runnable> mRunWhenReady = new ArrayList<>();

    @NonNull
    private final Handler mHandler = new Handler("StdMapView");

    @NonNull
    private final Runnable mUpdateCameraRunnable = new Runnable() {
        @Override
        public void run() {
            mCameraManager.updateCamera();
        }
    };

    /**
     * Changed only by the lifecycle methods and onDestroyMe.
     */
    @NonNull
    private LifeCycleState mLifeCycleState = LifeCycleState.DESTROYED;

    @NonNull
    private StdMapViewParent mStdMapViewParent = STUB;

    @Nullable
    private StdMapViewBitmapCallback mStdMapViewBitmapCallback;

    /**
     * Null until the getMapAsync callback stores it and null again after onDestroyMe; most methods
     * check it before use.
     */
    private MapboxMap mMapBoxMap;

    @NonNull
    private final StdMapViewCameraManager mCameraManager = new StdMapViewCameraManager() {
        @Nullable
        @Override
        protected LatLng getLocation() {
            return StdMapView.this.getLocation();
        }

        @Override
        protected MapboxMap getMapboxMap() {
            return mMapBoxMap;
        }

        @NonNull
        @Override
        protected StdMapViewObjectManager getObjectManager() {
            return StdMapView.this.getObjectManager();
        }
    };

    /**
     * Not final: setLogTag replaces it with a suffixed tag.
     */
    @NonNull
    private String TAG = "StdMapView";

    @NonNull
    private final StdMapViewObjectManager mObjectManager = new StdMapViewObjectManager() {
        @Override
        protected void deregisterProgressClient(@NonNull String client) {
            StdMapView.this.deregisterProgressClient(client);
        }

        @NonNull
        @Override
        protected Context getContext() {
            return getContextNonNull();
        }

        @Nullable
        @Override
        protected LatLng getLocation() {
            return StdMapView.this.getLocation();
        }

        @Nullable
        @Override
        protected MapboxMap getMapBoxMap() {
            return mMapBoxMap;
        }

        @Override
        protected void onObjectsChanged() {
            Log.v(TAG, "<< StdMapViewObjectManager onObjectsChanged");
            // Goes through postUpdateCamera, so several changes in one pass of the handler lead to
            // a single camera update.
            postUpdateCamera();
        }

        @Override
        protected void onPolylineAdded(@NonNull String polylineKey, @NonNull PolylineOptions polylineOptions) {
            mStdMapViewParent.onPolylineAdded(polylineKey, polylineOptions);
        }

        @Override
        protected void onRouteDecoded(@NonNull String polylineKey, @NonNull RouteImplem routeImplem) {
            mStdMapViewParent.onRouteDecoded(polylineKey, routeImplem);
        }

        @Override
        protected void registerProgressClient(@NonNull String client) {
            StdMapView.this.registerProgressClient(client);
        }
    };

    @NonNull
    private final StdRouteManager.Listener mStdRouteManagerListener = new StdRouteManager.Listener() {
        @Override
        protected void onSelectedRouteChanged() {
            Log.v(TAG, "<< StdRouteManager onSelectedRouteChanged");
            mObjectManager.refreshSelectedRoute();
        }
    };

    @NonNull
    private final StdWorkoutLiveStateManager.Listener mStdWorkoutLiveStateManagerListener = new StdWorkoutLiveStateManager.Listener() {

        @Override
        protected void onLiveWorkoutState(@NonNull StdWorkoutId workoutId,
                                          @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveState state,
                                          @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveSource source) {
            Log.v(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutState", workoutId);

            mObjectManager.refreshLiveWorkout(false, "onLiveWorkoutState");
        }

        @Override
        protected void onNotLive(@NonNull StdWorkoutId workoutId) {
            Log.v(TAG, "<< StdWorkoutLiveStateManager onNotLive", workoutId);
            
            mObjectManager.refreshLiveWorkout(false, "onNotLive");
        }

    };

    private boolean mAnimate;
    /**
     * Decides which teardown call does the work: true means onDestroy, false means onDestroyView;
     * the other one does nothing.
     */
    private boolean mIsOwnedByActivity = true;

    @NonNull
    private final Runnable mBuildBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            buildBitmapNow();
        }
    };


    /**
     * Created in init, so it is set once any constructor returns.
     */
    @NonNull
    private ProgressBar mProgressView;

    @NonNull
    private FloatingActionButton mGoToMyLocationButton;

    @NonNull
    private final StdWorkoutTransferStateManager.Listener mStdWorkoutTransferStateManagerListener = new StdWorkoutTransferStateManager.Listener() {

        @Override
        protected void onTransferComplete(@NonNull StdWorkoutId workoutId, boolean finished) {
            Log.v(TAG, "<< StdWorkoutTransferStateManager onTransferComplete", workoutId, "isComplete=" + finished);

            // Refreshes the drawn workout and then asks for a new snapshot, since in bitmap
            // factory mode the picture may now be out of date.
            mObjectManager.refreshLiveWorkout(true, "onTransferComplete");

            checkBuildBitmapSoon();
        }
    };

    public StdMapView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public StdMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StdMapView(@NonNull Context context,
                      @Nullable AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The first init runs before setLogTag, so its log line still uses the default tag; the second
     * init installs the parent.
     */
    public StdMapView(@NonNull Context context, boolean isOwnedByActivity, @NonNull String logTag, @NonNull StdMapViewParent stdMapViewParent) {
        super(context);
        init(context, null, 0);
        setLogTag(logTag);
        init(isOwnedByActivity, stdMapViewParent);
    }

    /**
     * Every flag defaults to false when absent. Since setShowUser and the gesture setters return
     * early while the map is null, call this after StdMapViewParent.onMapReady, for example from
     * that callback or through runWhenReady.
     */
    public void configure(@NonNull Bundle bundle) {
        boolean showUser = bundle.getBoolean(CFG_SHOW_USER1, false);
        boolean showSelectedRoute = bundle.getBoolean(CFG_SHOW_SELECTED_ROUTE, false);
        boolean showLiveWorkout = bundle.getBoolean(CFG_SHOW_LIVE_WORKOUT, false);
        boolean showGoToButton = bundle.getBoolean(CFG_SHOW_GO_TO_BUTTON, false);
        boolean setGesturesEnabled = bundle.getBoolean(CFG_SET_GESTURES_ENABLED, false);
        StdWorkoutId stdWorkoutId = StdWorkoutId.fromBundle(bundle, CFG_STD_WORKOUT_ID);
        StdRouteId stdRouteId = StdRouteId.fromBundle(bundle, CFG_STD_ROUTE_ID);

        Log.i(TAG, "configure showUser", showUser);
        Log.i(TAG, "configure showSelectedRoute", showSelectedRoute);
        Log.i(TAG, "configure showLiveWorkout", showLiveWorkout);
        Log.i(TAG, "configure showGoToButton", showGoToButton); 
        Log.i(TAG, "configure setGesturesEnabled", setGesturesEnabled);
        Log.i(TAG, "configure stdWorkoutId", stdWorkoutId);
        Log.i(TAG, "configure stdRouteId", stdRouteId);
        
        setShowUser(showUser);
        mObjectManager.setShowSelectedRoute(showSelectedRoute);
        mObjectManager.setShowLiveWorkout(showLiveWorkout);
        showGoToButton(showGoToButton);
        setAllGesturesEnabled(setGesturesEnabled);

        if (stdWorkoutId != null) {
            // A workout id in the Bundle is added with true as its second argument; a route id is
            // added on its own.
            mObjectManager.addWorkout(stdWorkoutId, true);
        }

        if (stdRouteId != null) {
            mObjectManager.addRoute(stdRouteId);
        }
    }

    public void configure(@NonNull Intent intent) {
        Bundle bundle = createBundle(intent);
        configure(bundle);
    }


    public void init(boolean isOwnedByActivity, @NonNull StdMapViewParent stdMapViewParent) {
        mStdMapViewParent = stdMapViewParent;
        setIsOwnedByActivity(isOwnedByActivity);

        // If the map arrived before this parent was set, its ready callback went to the previous
        // parent, so the new parent is told now.
        if (mMapBoxMap != null) {
            mStdMapViewParent.onMapReady(this);
        }
    }

    public boolean isBitmapFactoryMode() {
        return mStdMapViewBitmapCallback != null;
    }

    /**
     * A non-null callback puts the view into bitmap factory mode; null (the default) turns it off.
     */
    public void setBitmapFactoryMode(@Nullable StdMapViewBitmapCallback stdMapViewBitmapCallback) {
        mStdMapViewBitmapCallback = stdMapViewBitmapCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        // super.onCreate is called only from DESTROYED; a repeated onCreate is only logged.
        switch (mLifeCycleState) {
            case DESTROYED:
                super.onCreate(savedInstanceState);
                mLifeCycleState = LifeCycleState.CREATED;
                break;

            case CREATED:
            case STARTED:
            case RESUMED:
                Log.e(TAG, "onCreate unexpected state", mLifeCycleState);
                break;
        }

        Log.v(TAG, ">> MapView getMapAsync in onCreate");

        // Requested whatever the state was, so a repeated onCreate registers another ready
        // callback.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                Log.v(TAG, "<< MapView onMapReady in onCreate");
                mMapBoxMap = mapboxMap;

                // Hides the logo and attribution when the map provides UI settings; a null
                // settings object is skipped.
                UiSettings settings = mapboxMap.getUiSettings();
                if (settings != null) {
                    settings.setLogoEnabled(false);
                    settings.setAttributionEnabled(false);
                }

                mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(@NonNull LatLng point) {
                        StdMapView.this.onMapClick(point);
                    }
                });

                mapboxMap.setOnScrollListener(new MapboxMap.OnScrollListener() {
                    @Override
                    public void onScroll() {
                        mCameraManager.onMapScroll();
                    }
                });
                
                // Every camera change ends in onMapCameraMoveComplete, which makes the view
                // visible or schedules a snapshot.
                mapboxMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(com.mapbox.mapboxsdk.camera.CameraPosition position) {
                        StdMapView.this.onMapCameraMoveComplete();
                    }
                });

                // The parent is told before queued runnables run, so anything the parent sets up
                // is in place when they run.
                mStdMapViewParent.onMapReady(StdMapView.this);

                for (Runnable runnable : mRunWhenReady) {
                    runnable.run();
                }
            }
        });
        
        // Runs right after the map request, before the map has arrived.
        mObjectManager.init(getContextNonNull());
    }

    @Override
    public void onDestroy() {
        // Ignored for views owned by a Fragment, whose teardown goes through onDestroyView
        // instead.
        if (mIsOwnedByActivity) {
            Log.v(TAG, "onDestroy");
            onDestroyMe();
            Log.v(TAG, "onDestroy done");
        }
    }

    @Override
    public void onDestroyView() {
        if (!mIsOwnedByActivity) {
            Log.v(TAG, "onDestroyView");
            onDestroyMe();
            Log.v(TAG, "onDestroyView done");
        }
    }

    public void onGoToClicked() {
        // The camera manager decides where to move from whether the location marker is shown and
        // how many polylines are drawn.
        boolean hasLocation = mObjectManager.isShowCurrentLocationMarker();
        int numRoutes = mObjectManager.getPolylineCount();
        mCameraManager.onGoToClicked(hasLocation, numRoutes);
    }

    @Override
    public void onLowMemory() {
        // Before the map exists, or after teardown, the low-memory call is not passed to super.
        if (mMapBoxMap == null) {
            Log.w(TAG, "onLowMemory no map");
            return;
        }

        Log.v(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        // Only RESUMED is paused; any other state is logged and left as it is.
        switch (mLifeCycleState) {
            case DESTROYED:
            case CREATED:
            case STARTED:
                Log.e(TAG, "onPause unexpected state", mLifeCycleState);
                break;
            case RESUMED:
                super.onPause();
                mLifeCycleState = LifeCycleState.STARTED;
                break;
        }
    }

    /**
     * Counts calls to onPoll made while the map exists.
     */
    private int mPollCount = 0;

    public void onPoll() {
        if (mMapBoxMap == null) {
            return;
        }

        mPollCount++;

        // Outside bitmap factory mode every poll reaches the object manager; in that mode only
        // every tenth one does. For example, counts 1 to 9 are skipped and count 10 polls.
        if ((mStdMapViewBitmapCallback == null) || ((mPollCount % 10) == 0)) {
            mObjectManager.onPoll();
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");

        // Missing steps are filled in by falling through: from DESTROYED it calls
        // super.onCreate(null), logs the missing onStart, then calls super.onResume and ends
        // RESUMED.
        switch (mLifeCycleState) {
            case DESTROYED:
                Log.w(TAG, "onResume forgot to call onCreate()");
                super.onCreate(null);

            case CREATED:
                Log.w(TAG, "onResume forgot to call onStart()");

            case STARTED:
                super.onResume();
                mLifeCycleState = LifeCycleState.RESUMED;
                break;

            case RESUMED:
                Log.e(TAG, "onCreate unexpected state", mLifeCycleState);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");

        // From DESTROYED it calls super.onCreate(null) and falls through to CREATED, ending
        // STARTED. A repeated call is only logged.
        switch (mLifeCycleState) {
            case DESTROYED:
                Log.w(TAG, "onStart forgot to call onCreate()");
                super.onCreate(null);

            case CREATED:
                mLifeCycleState = LifeCycleState.STARTED;
                break;

            case STARTED:
            case RESUMED:
                Log.e(TAG, "onCreate unexpected state", mLifeCycleState);
                break;
        }

        // The three listeners are started whatever the state, and onStop stops them.
        Context context = getContextNonNull();
        mStdRouteManagerListener.start(context);
        mStdWorkoutLiveStateManagerListener.start(context);
        mStdWorkoutTransferStateManagerListener.start(context);
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");

        // From RESUMED it calls super.onPause and falls through, so both RESUMED and STARTED end
        // CREATED.
        switch (mLifeCycleState) {
            case DESTROYED:
            case CREATED:
                Log.e(TAG, "onPause unexpected state", mLifeCycleState);
                break;

            case RESUMED:
                Log.e(TAG, "onStop forgot to call onPause");
                super.onPause();

            case STARTED:
                mLifeCycleState = LifeCycleState.CREATED;
                break;
        }

        // Stopped whatever the state, matching the unconditional starts in onStart.
        mStdRouteManagerListener.stop();
        mStdWorkoutLiveStateManagerListener.stop();
        mStdWorkoutTransferStateManagerListener.stop();
    }

    /**
     * Runs the task at once when the map exists; otherwise it waits for the getMapAsync callback.
     * After onDestroyMe clears the map, tasks are queued again.
     */
    public void runWhenReady(@NonNull Runnable runnable) {
        if (mMapBoxMap != null) {
            runnable.run();
        } else {
            mRunWhenReady.add(runnable);
        }
    }

    /**
     * Each setter checks the map on its own, so calling this before the map is ready logs four
     * assertions and changes nothing.
     */
    public void setAllGesturesEnabled(boolean allEnabled) {
        Log.v(TAG, "setAllGesturesEnabled", allEnabled);
        setRotateGesturesEnabled(allEnabled);
        setTiltGesturesEnabled(allEnabled);
        setZoomGesturesEnabled(allEnabled);
        setScrollGesturesEnabled(allEnabled);
    }

    /**
     * True (default) means this activity should call StdMapView.onDestroy(), false means this parent Fragment will
     * call StdMapView.onDestroyView().
     * 
     * @param isOwnedByActivity set false not just for Fragments, but for any View that will get destroyed without
     *                          Activity.onDestroy() being called.
     */
    public void setIsOwnedByActivity(boolean isOwnedByActivity) {
        Log.v(TAG, "setIsOwnedByActivity", isOwnedByActivity);
        mIsOwnedByActivity = isOwnedByActivity;
    }

    @NonNull
    public StdMapView setLogTag(@NonNull String logTag) {
        // The tag becomes "StdMapView-" followed by the suffix; the view is returned so calls can
        // be chained.
        TAG = "StdMapView-" + logTag;
        return this;
    }

    public void setRotateGesturesEnabled(boolean allow) {
        Log.v(TAG, "setRotateGesturesEnabled", allow);
        if (mMapBoxMap == null) {
            Logger.assert_("Call after StdMapViewParent.onMapReady()");
            return;
        }
        UiSettings settings = mMapBoxMap.getUiSettings();

        settings.setRotateGesturesEnabled(allow);
    }

    public void setScrollGesturesEnabled(boolean allow) {
        Log.v(TAG, "setScrollGesturesEnabled", allow);
        if (mMapBoxMap == null) {
            Logger.assert_("Call after StdMapViewParent.onMapReady()");
            return;
        }
        UiSettings settings = mMapBoxMap.getUiSettings();

        settings.setScrollGesturesEnabled(allow);
    }

    /**
     * One flag drives three things: the camera follows the current location, the location marker
     * is shown, and a camera update is scheduled.
     */
    public void setShowUser(boolean showUser) {
        Log.v(TAG, "setShowUser",  showUser);
        
        if (mMapBoxMap == null) {
            Logger.assert_("Call after StdMapViewParent.onMapReady()");
            return;
        }

        mCameraManager.mIsFollowCurrentLocation = showUser;
        mObjectManager.setShowCurrentLocationMarker(showUser);

        postUpdateCamera();
    }

    public void setTiltGesturesEnabled(boolean allow) {
        Log.v(TAG, "setTiltGesturesEnabled", allow);
        if (mMapBoxMap == null) {
            Logger.assert_("Call after StdMapViewParent.onMapReady()");
            return;
        }
        UiSettings settings = mMapBoxMap.getUiSettings();

        settings.setTiltGesturesEnabled(allow);
    }

    public void setZoomGesturesEnabled(boolean allow) {
        Log.v(TAG, "setZoomGesturesEnabled", allow);
        if (mMapBoxMap == null) {
            Logger.assert_("Call after StdMapViewParent.onMapReady()");
            return;
        }
        UiSettings settings = mMapBoxMap.getUiSettings();

        settings.setZoomGesturesEnabled(allow);
    }
    
    /**
     * Works before the map is ready, since the button is created in init.
     */
    public void showGoToButton(boolean showGoToButton) {
        Log.v(TAG, "showGoToButton",  showGoToButton);
        
        mGoToMyLocationButton.setVisibility(showGoToButton ? View.VISIBLE : View.GONE);
    }
    

    protected void onMapClick(@NonNull LatLng point) {
        mStdMapViewParent.onMapClick(point);
    }

    private void buildBitmapNow() {
        if (mMapBoxMap == null) {
            Log.e(TAG, "buildBitmapNow no map");
            return;
        }

        Log.v(TAG, ">> MapBoxMap snapshot in buildBitmapNow");
        // The snapshot arrives asynchronously, so the checks below run again inside the callback.
        mMapBoxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
            @Override 
            public void onSnapshotReady(final Bitmap bitmap) {
                Log.v(TAG, "<< MapBoxMap onSnapshotReady in buildBitmapNow");
                // The view may have been torn down, or factory mode turned off, between the
                // request and the result; in either case the bitmap is dropped.
                if (mMapBoxMap == null) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                if (mStdMapViewBitmapCallback == null) {
                    return;
                }
                mStdMapViewBitmapCallback.onBitmap(bitmap);
            }
        });
    }

    /**
     * Debounces snapshots: each request cancels a pending one and waits 500 ms again. For example,
     * camera changes at 0 ms and 300 ms give one snapshot at about 800 ms.
     */
    private void checkBuildBitmapSoon() {
        if ((mMapBoxMap != null) && (mStdMapViewBitmapCallback != null)) {
            mHandler.removeCallbacks(mBuildBitmapRunnable);
            mHandler.postDelayed(mBuildBitmapRunnable, 500);
        }
    }



    /**
     * Removing an unknown id changes nothing. The spinner stays visible while any other client is
     * still registered.
     */
    private void deregisterProgressClient(@NonNull String clientId) {
        mProgressClients.remove(clientId);
        mProgressView.setVisibility(mProgressClients.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @NonNull
    private Context getContextNonNull() {
        return getContext();
    }

    /**
     * Prefers the live workout's location, falls back to the last known GPS fix, and returns null
     * when neither exists.
     */
    @Nullable
    private LatLng getLocation() {
        StdWorkoutLiveStateManager stdWorkoutLiveStateManager = StdWorkoutLiveStateManager.get();
        StdWorkoutId stdWorkoutId = stdWorkoutLiveStateManager.getLiveStdWorkoutId();

        if (stdWorkoutId != null) {
            LatLng location = stdWorkoutLiveStateManager.getLiveLocation(stdWorkoutId);
            if (location != null) {
                return location;
            }
        }
        Location loc = GpsConnector.getLastKnownLocation(getContextNonNull());
        if (loc == null) {
            return null;
        }
        // Keeps the fix's altitude as the third LatLng value.
        return new LatLng(loc.getLatitude(), loc.getLongitude(), loc.getAltitude());
    }

    /**
     * Shared by every constructor. It builds the overlay views and leaves them hidden.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        Log.v(TAG, "init");
        // Mapbox wants its account manager started before a map view's onCreate; later starts keep the first.
        MapboxAccountManager.start(context, context.getString(R.string.mapbox_access_token));
        // The map stays invisible until the first camera change, and stays hidden throughout
        // bitmap factory mode.
        setVisibility(View.INVISIBLE);

        mProgressView = new ProgressBar(context);
        mProgressView.setIndeterminate(true);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.gravity = Gravity.CENTER;
        mProgressView.setLayoutParams(spinnerParams);
        addView(mProgressView);
        // Hidden until a client registers through the object manager.
        mProgressView.setVisibility(View.GONE);

        mGoToMyLocationButton = new FloatingActionButton(context);
        FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // 20 dp is converted to pixels so the button's margin looks the same on any screen
        // density.
        int margin = Screen.dpToPx(context, 20); 
        fabParams.setMargins(margin, margin, margin, margin);
        mGoToMyLocationButton.setLayoutParams(fabParams);
        mGoToMyLocationButton.setImageResource(R.drawable.ic_location_searching_white_48px);
        addView(mGoToMyLocationButton);
        mGoToMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoToClicked();
            }
        });
        mGoToMyLocationButton.setVisibility(View.GONE);
    }

    private void onDestroyMe() {
        // Steps that were missed are filled in by falling through: from RESUMED it calls
        // super.onPause, logs the missing onStop, then destroys. From DESTROYED it only logs.
        switch (mLifeCycleState) {
            case DESTROYED:
                Log.e(TAG, "onPause unexpected state", mLifeCycleState);
                break;

            case RESUMED:
                Log.e(TAG, "onDestroyMe forgot to call onPause");
                super.onPause();

            case STARTED:
                Log.e(TAG, "onDestroyMe forgot to call onStop");

            case CREATED:
                super.onDestroy();
                mLifeCycleState = LifeCycleState.DESTROYED;
                // Clearing the map makes the null checks elsewhere treat the view as not ready,
                // and makes runWhenReady queue again.
                mMapBoxMap = null;
                break;
        }
    }

    /**
     * Outside bitmap factory mode the first camera change reveals the view; in that mode it
     * schedules a snapshot of the new framing.
     */
    private void onMapCameraMoveComplete() {
        if (mMapBoxMap == null) {
            Log.e(TAG, "onMapCameraMoveComplete no map");
            return;
        }
        if (mStdMapViewBitmapCallback == null) {
            Log.v(TAG, "onMapCameraMoveComplete set VISIBLE");
            setVisibility(View.VISIBLE);
        } else {
            Log.v(TAG, "onMapCameraMoveComplete creating bitmap (soon)");
            checkBuildBitmapSoon();
        }
    }

    /**
     * Cancelling before posting means any number of requests in one handler pass lead to a single
     * updateCamera call.
     */
    private void postUpdateCamera() {
        mHandler.removeCallbacks(mUpdateCameraRunnable);
        mHandler.post(mUpdateCameraRunnable);
    }

    /**
     * The spinner shows as soon as at least one client is registered.
     */
    private void registerProgressClient(@NonNull String clientId) {
        mProgressClients.add(clientId);
        mProgressView.setVisibility(mProgressClients.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public String toString() {
        return "StdMapView []";
    }


}
