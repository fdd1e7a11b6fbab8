/*
 * Runs route navigation for the service and keeps navigation state in step with sessions, KICKR
 * presence, Wi-Fi and route sync. Selecting a route creates one navigator: a KICKR navigator
 * driven by workout distance when a KICKR is present, otherwise an outdoor navigator driven by GPS
 * fixes. Each onPoll advances that navigator, stores the resulting BNavigationInfo, and from it
 * drives KICKR resistance, course-point and on/off-route notifications, and the route location and
 * elevation processors. getValue serves the same snapshot as route data values. All mutable
 * navigation state sits in one MustLock object guarded by its own monitor, and a debug intent
 * receiver can feed mock locations and mock route playback.
 */
package com.ralrevio.bolt.service.routes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.StdRouteTaskFromStdRouteId;
import com.ralrevio.support.routes.StdRouteTaskResult;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.CourseSector;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.routes.model.RouteSyncManager;
import com.ralrevio.support.routes.test.MockLocationProvider;
import com.ralrevio.support.routes.test.MockRoutePlayer;
import com.ralrevio.support.segments.StdSegmentLiveInfo;
import com.ralrevio.support.stdprocessors.StdElevationProcessorRoute;
import com.ralrevio.support.stdprocessors.StdLocationProcessorRoute;
import com.ralrevio.support.stdprocessors.StdPreferredProcessors;
import com.ralrevio.support.stdprocessors.StdProcessor;
import com.ralrevio.support.stdsensors.StdLocation;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import lombok.SneakyThrows;

/**
 * Manages routes and route navigation.
 */
public class BRouteManager extends StdRouteManager implements StdValue.IStdValueProvider {

    /**
     * Cached singleton filled lazily by get() from StdApp's manager registry.
     */
    @SuppressLint("StaticFieldLeak")
    private static BRouteManager sInstance;

    /**
     * Groups every mutable navigation field so that each read or write happens while holding the
     * ML monitor. At most one of navigator and kickrNavigator is non-null, because
     * restartNavigator always calls stopNavigator before creating either one.
     */
    private static class MustLock {
        /**
         * Cleared on every setSelectedRoute. While true, onPoll removes all navigation
         * notifications instead of posting them.
         */
        boolean notificationsMuted = false;
        boolean mockSelectedRoutes = false;

        @Nullable
        BRouteNavigator navigator;
        @Nullable
        BKickrNavigator kickrNavigator;
        @Nullable
        RouteImplem selectedMockRoute;
        /**
         * Result of the latest navigator update. It is null whenever no navigator is running, and
         * getValue then reports every definition as not sourced.
         */
        @Nullable
        BNavigationInfo navigationInfo;
        /**
         * Replays selectedMockRoute into mMockLocationProvider. It is created only by
         * startMockLocations and interrupted by stopMockLocations.
         */
        @Nullable
        MockRoutePlayer mockRoutePlayer;

        /**
         * Holds the previous poll's navigationInfo. updateRouteProcessors uses it to derive a
         * bearing from the last position to the current one.
         */
        @Nullable
        BNavigationInfo lastNavigationInfo;
    }

    @NonNull
    private final static Logger L = new Logger("BRouteManager");

    /**
     * The lock object as well as the state holder. Every synchronized block in this class locks
     * this instance, and the monitor is reentrant, so nested calls such as setSelectedRoute into
     * restartNavigator into stopNavigator cannot deadlock on it.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Injects fake fixes under the GPS provider name. Both the MOCKLOCATION debug action and
     * MockRoutePlayer push through this one instance.
     */
    @NonNull
    private final MockLocationProvider mMockLocationProvider;

    /**
     * Keeps the ROUTES Wi-Fi wake lock alive while network routes are being saved. The lock is
     * refreshed only when it is already held, so these callbacks never take a new lock.
     */
    @NonNull
    private final LocalRouteStore.Listener mLocalRouteStoreListener = new LocalRouteStore.Listener() {
        @Override
        protected void onSaved(@NonNull StdRouteId stdRouteId, int routeCount) {
            L.i("<< LocalRouteStore onSaved", stdRouteId, routeCount);

            BWifiManager wifiMgr = BWifiManager.get();

            // Routes from providers that need no network cannot depend on Wi-Fi, so their saves
            // leave the lock untouched.
            if (stdRouteId.getStdRouteProviderType().requiresNetwork() && wifiMgr.hasWakeLock(BWifiWakeLock.ROUTES)) {
                wifiMgr.refreshWakeLock(BWifiWakeLock.ROUTES);
            }
        }
        @Override
        protected void onSyncTimeChanged(@NonNull StdRouteId stdRouteId) {
            L.i("<< LocalRouteStore onSyncTimeChanged", stdRouteId);

            BWifiManager wifiMgr = BWifiManager.get();

            if (stdRouteId.getStdRouteProviderType().requiresNetwork() && wifiMgr.hasWakeLock(BWifiWakeLock.ROUTES)) {
                wifiMgr.refreshWakeLock(BWifiWakeLock.ROUTES);
            }
        }
    };

    @NonNull
    private final RouteSyncManager.Listener mRouteSyncManagerListener = new RouteSyncManager.Listener() {
        @Override
        protected void onProviderSyncStarted(@NonNull StdRouteProviderType stdRouteProviderType) {
            L.i("<< RouteSyncManager onProviderSyncStarted", stdRouteProviderType);

            if (stdRouteProviderType.requiresNetwork()) {
                BWifiManager.get().refreshWakeLock(BWifiWakeLock.ROUTES);
            }
        }
        @Override
        protected void onSyncComplete() {
            L.i("<< RouteSyncManager onSyncComplete");

            BWifiManager wifiMgr = BWifiManager.get();
            // The lock is released only when Wi-Fi reports connected. If sync finishes while
            // disconnected, the lock stays registered.
            if (wifiMgr.isConnected()) {
                wifiMgr.deregisterWakeLock(BWifiWakeLock.ROUTES);
            }
        }
    };

    @NonNull
    private final StdSessionManager.Listener mSessionListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            switch (event) {
                case STOP:
                    L.i("<< StdSessionManager onSessionEvent", stdWorkoutId, event);
                    // The navigator is stopped before deselecting. setSelectedRoute(null) then
                    // reaches restartNavigator, which finds no route and leaves both navigators
                    // null.
                    stopNavigator();
                    setSelectedRoute(null);
                    break;
            }
        }
    };

    @NonNull
    private final StdKickrManager.Listener mKickrManagerListener = new StdKickrManager.Listener() {
        @Override
        protected void onKickrPresenceChanged(boolean isKickrPresent) {
            super.onKickrPresenceChanged(isKickrPresent);
            restartNavigator();
        }
    };

    @NonNull
    private final BWifiManager.Listener mBWifiManagerListener = new BWifiManager.Listener() {
        @Override
        protected void onWifiConnected() {
            L.i("<< BWifiManager onWifiConnected");
            getRouteSyncManager().syncNetworkProviders();
        }
    };

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        private static final String PREFIX = "com.ralrevio.bolt.service.BRouteManager.";

        // lat, lon and ele are float extras, zoom is an int extra
        private static final String MOCKLOCATION = PREFIX + "MOCKLOCATION";
        private static final String MOCKLOCATION_DISABLE = PREFIX + "MOCKLOCATION_DISABLE";

        private static final String ROUTE_SELECT = PREFIX + "ROUTE_SELECT";
        private static final String ROUTE_END = PREFIX + "ROUTE_END";

        // string provider - key of a StdRouteProviderType
        // string id - the ID of the route at the provider
        // string modifier - "REVERSE" reverses the mocked route direction
        // without provider and id the currently selected route is mocked
        private static final String MOCK_ROUTE_SELECT = PREFIX + "MOCK_ROUTE_SELECT";
        private static final String MOCK_ROUTE_END = PREFIX + "MOCK_ROUTE_END";

        // float speed in mph
        private static final String MOCK_ROUTE_SPEED = PREFIX + "MOCK_ROUTE_SPEED";

        // Export all stored routes to CSV
        private static final String CSV = PREFIX + "CSV";

        @SuppressLint("StaticFieldLeak")
        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                // Float extras are widened to double and default to 0. An int zoom of 255, the
                // default, casts to byte -1, which means "leave the map zoom alone". A zoom of 14
                // gives byte 14, which is applied.
                case MOCKLOCATION: { // lat, lon, ele (floats), zoom (int)
                    double lat = intent.getFloatExtra("lat", 0);
                    double lon = intent.getFloatExtra("lon", 0);
                    double ele = intent.getFloatExtra("ele", 0);
                    byte zoom = (byte) intent.getIntExtra("zoom", 255);

                    // Starting the provider also starts playback of any selected mock route. The
                    // check skips that restart while the provider is already running.
                    if (!mMockLocationProvider.isRunning()) {
                        startMockLocations();
                    }

                    mMockLocationProvider.pushLocation(lat, lon, ele);

                    if (zoom != -1) {
                        BMapManager.get().getMapsforgeModel().mapViewPosition.setZoomLevel(zoom);
                    }
                    break;
                }
                case MOCKLOCATION_DISABLE:
                    stopMockLocations();
                    break;
                case ROUTE_SELECT: { // provider (string) id (string)
                    String namedNameProviderString = intent.getStringExtra("provider");
                    String namedRouteIdString = intent.getStringExtra("id");
                    // Both extras are required, and an unknown provider key makes fromKey return
                    // null. In either case the intent is ignored without changing the selection.
                    if (namedNameProviderString != null && namedRouteIdString != null) {
                        StdRouteProviderType stdRouteProviderType = StdRouteProviderType.fromKey(namedNameProviderString);
                        if (stdRouteProviderType != null) {
                            StdRouteId stdRouteId = new StdRouteId(stdRouteProviderType, namedRouteIdString);
                            selectRouteAsync(stdRouteId, false, 0, null);
                        }
                    }
                    break;
                }
                case ROUTE_END:
                    setSelectedRoute(null);
                    break;
                case MOCK_ROUTE_SELECT: { // provider (string) id (string) modifier (string)
                    String mockedProviderString = intent.getStringExtra("provider");
                    String mockedRouteIdString = intent.getStringExtra("id");
                    String modifier = intent.getStringExtra("modifier");
                    // Only the exact string "REVERSE" reverses playback. Any other value, or no
                    // modifier, plays the route forward.
                    boolean reverse = modifier != null && modifier.equals("REVERSE");
                    if (mockedProviderString != null && mockedRouteIdString != null) {
                        StdRouteProviderType stdRouteProviderType = StdRouteProviderType.fromKey(mockedProviderString);
                        if (stdRouteProviderType != null) {
                            final StdRouteId stdRouteId = new StdRouteId(stdRouteProviderType, mockedRouteIdString);

                            File routesFolder = StdFileManager.get().getRoutesFolder();
                            Context context = BRouteManager.this.getContext();

                            // The route loads on the thread pool. Mocking starts only in
                            // onComplete and only if a route came back, so a failed load leaves
                            // current mock playback running.
                            new StdRouteTaskFromStdRouteId(context, stdRouteId, routesFolder, 0, reverse) {
                                @Override
                                protected void onComplete(@NonNull StdRouteTaskResult result) {
                                    L.i("onComplete", result);
                                    RouteImplem route = result.getRoute();
                                    if (route != null) {
                                        setSelectedMockRoute(route);
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // Default to current selected
                        RouteImplem selectedRoute = getSelectedRoute();
                        // If either extra is missing, the currently selected route is mocked. When
                        // nothing is selected this passes null, which stops route playback but
                        // restarts the bare mock location provider.
                        setSelectedMockRoute(selectedRoute);
                    }

                    // Runs for every MOCK_ROUTE_SELECT, including when the provider key is unknown
                    // or the asynchronous load later fails.
                    StdSegmentLiveInfo.setUseTargetTimeForFinalPush(false);
                    break;
                }
                case MOCK_ROUTE_END:
                    setSelectedMockRoute(null);
                    break;
                case MOCK_ROUTE_SPEED: { // float mph
                    // The value is in miles per hour and defaults to 0. It takes effect only while
                    // a mock route player exists and is not kept for a later player.
                    double newSpeedMph = intent.getFloatExtra("speed", 0);
                    synchronized (ML) {
                        if (ML.mockRoutePlayer != null) {
                            Speed speed = Speed.fromMilesPerHour(newSpeedMph);
                            ML.mockRoutePlayer.setSpeed(speed);
                        }
                    }
                    break;
                }
                case CSV:
                    // A null result signals a failed query, so nothing is written.
                    LocalRouteStore.queryAllAsync(new LocalRouteStore.QueryAllCallback() {
                        @Override
                        public void onComplete(@Nullable List<ParseRoute> parseRoutes) {
                            if (parseRoutes == null) {
                                L.e("onComplete queryAllAsync FAILED");
                                return;
                            }
                            csv(parseRoutes);
                        }
                    });
                    break;
            }
        }

        // Writes one row per stored route, with name, provider, provider id and file type, to
        // ParseRoutes.csv in external storage. IOException from building or writing is logged and
        // the logger is still closed in the finally block.
        @SneakyThrows
        private void csv(@NonNull List<ParseRoute> queryResults) {
            File csv = FileHelper.getExternalStorageFile("", "ParseRoutes.csv");
            // A null file means external storage could not be resolved. The method returns before
            // any logger is created.
            if (csv == null) {
                L.e("csv FS error");
                return;
            }

            CsvLogger.Builder builder = new CsvLogger.Builder(csv, false);

            builder.addColumn("name");
            builder.addColumn("provider");
            builder.addColumn("provider_id");
            builder.addColumn("file");

            CsvLogger csvLogger = null;
            try {
                csvLogger = builder.build();

                L.i("csv", queryResults.size(), "parseRoutes");

                for (ParseRoute parseRoute : queryResults) {
                    L.i("csv", parseRoute);
                    csvLogger.setCell("name", parseRoute.getName());
                    csvLogger.setCell("provider", parseRoute.getStdRouteProviderType());
                    csvLogger.setCell("provider_id", parseRoute.getProviderId());
                    csvLogger.setCell("file", parseRoute.getStdRouteFileType());
                    csvLogger.newLine();
                }
            } catch (IOException e) {
                L.e("csv IOException", e);
                e.printStackTrace();
            } finally {
                if (csvLogger != null) {
                    csvLogger.close();
                }
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(MOCKLOCATION);
            intentFilter.addAction(MOCKLOCATION_DISABLE);

            intentFilter.addAction(ROUTE_SELECT);
            intentFilter.addAction(ROUTE_END);

            intentFilter.addAction(MOCK_ROUTE_SELECT);
            intentFilter.addAction(MOCK_ROUTE_END);
            intentFilter.addAction(MOCK_ROUTE_SPEED);

            intentFilter.addAction(CSV);
        }
    };

    @NonNull
    private final StdProcessor.Parent mStdProcessorParent = new StdProcessor.Parent() {
        @Override
        @NonNull
        public Context getContext() {
            return BRouteManager.this.getContext();
        }

        @Override
        public int getSensorId() {
            return 99999999;
        }
    };

    /**
     * Supplies location derived from the KICKR route position. It is fed by updateRouteProcessors
     * and registered as a preferred processor only while the KICKR navigator runs.
     */
    @NonNull
    private final StdLocationProcessorRoute mStdLocationProcessorRoute = new StdLocationProcessorRoute(mStdProcessorParent);

    /**
     * Elevation and grade counterpart to mStdLocationProcessorRoute, with the same feeding and
     * registration lifecycle.
     */
    @NonNull
    private final StdElevationProcessorRoute mStdElevationProcessorRoute = new StdElevationProcessorRoute(mStdProcessorParent);

    /**
     * Listen for user relevant route manager events.
     */
    public static class Listener extends StdRouteManager.Listener {

        /**
         * Matches the PREFIX of the debug receiver, so navigation-change actions and debug actions
         * share one namespace.
         */
        private static final String PREFIX = "com.ralrevio.bolt.service.BRouteManager.";

        private static final String OUTDOOR_NAV_CHANGED = PREFIX + "OUTDOOR_NAV_CHANGED";
        private static final String KICKR_NAV_CHANGED = PREFIX + "KICKR_NAV_CHANGED";

        /**
         * Sends the flag as a single-element boolean intent. onReceive reads it back from index 0
         * of extractBooleans.
         */
        private static void notifyOutdoorNavigationChanged(@NonNull Context context, boolean isNavigating) {
            sendLocalBroadcast(context, createBooleanIntent(OUTDOOR_NAV_CHANGED, isNavigating));
        }

        private static void notifyKickrNavigationChanged(@NonNull Context context, boolean isNavigating) {
            sendLocalBroadcast(context, createBooleanIntent(KICKR_NAV_CHANGED, isNavigating));
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            super.onReceive(action, intent);
            if (action.equals(KICKR_NAV_CHANGED)) {
                boolean isKickrNavigationInProgress = extractBooleans(intent)[0];
                onKickrNavigationChanged(isKickrNavigationInProgress);
            } else if (action.equals(OUTDOOR_NAV_CHANGED)) {
                boolean isOutdoorNavigationInProgress = extractBooleans(intent)[0];
                onOutdoorNavigationChanged(isOutdoorNavigationInProgress);
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter intentFilter) {
            // super runs first so the base class's actions stay registered alongside the two
            // navigation actions.
            super.populateFilter(intentFilter);
            intentFilter.addAction(KICKR_NAV_CHANGED);
            intentFilter.addAction(OUTDOOR_NAV_CHANGED);
        }

        /**
         * Called when the outdoor navigator is started or stopped.
         *
         * @param isNavigating true if outdoor navigation has started, false if it has stopped.
         */
        protected void onOutdoorNavigationChanged(boolean isNavigating) {}

        /**
         * Called with true when the KICKR navigator starts and false when it stops, mirroring
         * onOutdoorNavigationChanged.
         */
        protected void onKickrNavigationChanged(boolean isOnKickrSimulation) {}
    }

    public BRouteManager(@NonNull Context context) {
        super(context);
        // The mock provider is created once here and reused across every start and shutdown for
        // the manager's lifetime.
        mMockLocationProvider = new MockLocationProvider(context, LocationManager.GPS_PROVIDER);
    }

    //******************************************************************
    // IStdValueProvider
    //******************************************************************

    @Override
    @NonNull
    public StdValue getValue(@NonNull CruxDefn defn) {
        // Reads and converts within one lock hold, so every value comes from the same navigation
        // snapshot and is stamped with that snapshot's time.
        synchronized (ML) {
            if (ML.navigationInfo == null) {
                return StdValue.NotSourced(defn);
            }
            switch (defn.getCruxDataType()) {
                case ROUTE_TARGET_POWER: {
                    // Target power and target speed need a current course sector. Without one the
                    // value is reported as not sourced rather than zero.
                    CourseSector currentCourseSector = ML.navigationInfo.getCurrentCourseSector();
                    if (currentCourseSector == null) {
                        return StdValue.NotSourced(defn);
                    }

                    // Reported in watts, while target speed below is reported in metres per
                    // second.
                    return StdValue.Known(defn, ML.navigationInfo.getTimeMs(), currentCourseSector.getTargetPower().asWatts());
                }
                case ROUTE_TARGET_SPEED: {
                    CourseSector currentCourseSector = ML.navigationInfo.getCurrentCourseSector();
                    if (currentCourseSector == null) {
                        return StdValue.NotSourced(defn);
                    }

                    return StdValue.Known(defn, ML.navigationInfo.getTimeMs(), currentCourseSector.getTargetSpeed().asMps());
                }
                case ROUTE_DISTANCE_NEXT_COURSE_POINT: {
                    CoursePoint nextCoursePoint = ML.navigationInfo.getNextCoursePoint();
                    if (nextCoursePoint == null) {
                        return StdValue.NotSourced(defn);
                    }

                    // Course point distances are measured from the route start. A point at 1500 m
                    // with the rider 1200 m from the start gives 300 m to go.
                    double distanceToNextM = nextCoursePoint.getDistanceM() - ML.navigationInfo.getDistanceFromStart().asMeters();
                    return StdValue.Known(defn, ML.navigationInfo.getTimeMs(), distanceToNextM);
                }
                case ROUTE_DISTANCE_REMAINING:
                    // Needs no course point or sector, so it is available whenever navigation info
                    // exists.
                    return StdValue.Known(defn, ML.navigationInfo.getTimeMs(), ML.navigationInfo.getDistanceToEnd().asMeters());
                default:
                    return StdValue.NotSourced(defn);
            }
        }
    }

    //******************************************************************
    // StdRouteManager Overrides
    //******************************************************************

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");
        super.onStart();

        Context context = getContext();

        // Every listener registered here has a matching stop in onStop. Adding a listener to one
        // method without the other leaves it running or never started.
        mSessionListener.start(context);
        mKickrManagerListener.start(context);
        mBWifiManagerListener.start(context);
        mRouteSyncManagerListener.start(context);
        mLocalRouteStoreListener.start(context);

        mTestReceiver.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");
        // Ordering matters here. Listeners stop first so no session, KICKR or debug event can
        // restart a navigator or mock player, and only then are mock playback and the navigator
        // torn down.
        super.onStop();

        mSessionListener.stop();
        mKickrManagerListener.stop();
        mBWifiManagerListener.stop();
        mRouteSyncManagerListener.stop();
        mLocalRouteStoreListener.stop();

        mTestReceiver.stop();

        stopMockLocations();

        stopNavigator();

        // stopNavigator already nulls navigationInfo. Clearing lastNavigationInfo as well prevents
        // a bearing from being computed against a position left over from before the stop.
        synchronized (ML) {
            ML.navigationInfo = null;
            ML.lastNavigationInfo = null;
        }
    }

    private double distanceInMockedM = 0;

    /**
     * Because restartNavigator stops both navigators before creating one, this and
     * isRouteNavigationMode are never both true.
     */
    public boolean isKickrNavigatorMode() {
        synchronized (ML) {
            return ML.kickrNavigator != null;
        }
    }

    public boolean isRouteNavigationMode() {
        synchronized (ML) {
            return ML.navigator != null;
        }
    }

    @Override
    public void onPoll(long pollSequence) {
        // Each call advances whichever navigator is active by one step and refreshes
        // navigationInfo. The route processors are polled at the end of every cycle, except when
        // the KICKR update fails.
        super.onPoll(pollSequence);

        BNotifManager notifMgr = BNotifManager.get();

        synchronized (ML) {
            // Copied before the navigator update, so it keeps the prior poll's info.
            // updateRouteProcessors depends on this order to compute bearing.
            ML.lastNavigationInfo = ML.navigationInfo;

            if (ML.kickrNavigator != null) {
                StdValue distanceValue = StdApp.getValue(CruxDefn.DISTANCE);

                long workoutTimeMs;
                double workoutDistanceM;

                // Uses the workout's current distance and its timestamp. When distance is not yet
                // known, the route is driven at 0 m with the current time, which holds the rider
                // at the start.
                StdValue.Known distanceValueKnown = distanceValue.asKnown(false);
                if (distanceValueKnown != null) {
                    workoutTimeMs = distanceValueKnown.getTimeMs();
                    workoutDistanceM = distanceValueKnown.getValue();
                } else {
                    workoutTimeMs = TimeInstant.nowMs();
                    workoutDistanceM = 0;
                }

                ML.navigationInfo = ML.kickrNavigator.setDistanceInWorkout(workoutTimeMs, workoutDistanceM);

                distanceInMockedM += 10;

                // A null result is reported as an assertion, and the return skips the route
                // processor polls at the end of onPoll for this cycle.
                if (ML.navigationInfo == null) {
                    Hockey.assert_("setDistanceInWorkout FAILED");
                    return;
                }

                final int navState = ML.navigationInfo.getState();


                StdKickrManager kickrMgr = StdKickrManager.get();

                // Trainer resistance is set from the route only when the KICKR is in one of its
                // route modes. Otherwise the navigator still advances but the resistance is left
                // as it is.
                if (StdKickrManager.StdKickrManagerMode.isRoute(kickrMgr.getMode())) {
                    CourseSector courseSector = ML.navigationInfo.getCurrentCourseSector();
                    // Each sector supplies rolling and wind resistance coefficients, grade,
                    // optional wind speed and weight. A missing wind speed is passed as null
                    // rather than 0.
                    if (courseSector != null) {
                        Speed windSpeed = courseSector.getWindSpeed();
                        Float windSpeedMps = (windSpeed != null) ? (float) windSpeed.asMps() : null;

                        L.v("onPoll setRouteMode from sector=", courseSector);
                        kickrMgr.setRouteMode((float) courseSector.getRollingResistanceCoef().doubleValue(),
                                (float) courseSector.getWindResistanceCoef().doubleValue(),
                                courseSector.getGrade().asPercentFraction(),
                                windSpeedMps,
                                (float) courseSector.getWeight().asKg());
                    } else {
                        // Without a sector only grade is simulated, from the navigator's route
                        // grade or 0 when that is unknown. The other coefficients are passed as
                        // null.
                        Angle grade = ML.navigationInfo.getRouteGrade();
                        kickrMgr.setRouteMode(null, null,
                                (grade != null) ? grade.asPercentFraction() : 0,
                                null, null);
                    }
                }

                updateRouteProcessors();

                // Pause workout if finished
                StdSessionManager stdSessionMgr = StdSessionManager.get();
                // Reacts only on a transition into the finished state while a session is live. A
                // route that is already finished does not pause the workout again on later polls.
                if (stdSessionMgr.isLive() && (navState != ML.navigationInfo.getPreviousState())) {
                    switch (navState) {
                        case 4: // finished
                            stdSessionMgr.pauseWorkout();
                            break;
                    }
                }

            } else if (ML.navigator != null) {
                StdLocation stdLocation = StdLocation.fromStdApp();
                // With no GPS fix the update is skipped, and navigationInfo keeps the previous
                // poll's value.
                if (stdLocation != null) {

                    GeoLocation userLocation = new GeoLocation(stdLocation.latDeg, stdLocation.lonDeg);
                    ML.navigationInfo = ML.navigator.setUserLocation(stdLocation.timeMs, userLocation);

                    final int navState = ML.navigationInfo.getState();

                    // Muting overrides everything below, including state-change notifications.
                    // Every navigation notification is removed on each poll while muted.
                    if (isNotificationsMuted()) {
                        // Remove all on/off and updates
                        L.v("onPoll notifications muted, remove all notifications");
                        notifMgr.removeNavCourseNotifs();
                        notifMgr.removeNavOnOffNotifs();

                    } else if (StdSessionManager.get().isLive() && (navState != ML.navigationInfo.getPreviousState())) {
                        // State has changed!

                        switch (navState) {
                            case 1: // on route
                                L.v("onPoll notify ON ROUTE");
                                notifMgr.notifyNavOnRoute();
                                break;
                            case 2: // off route
                            case 3:
                                L.v("onPoll notify OFF ROUTE");
                                notifMgr.notifyNavOffRoute();
                                break;
                            case 4: // finished
                                L.v("onPoll notify FINISHED");
                                notifMgr.notifyNavFinishRoute();
                                break;
                        }

                    } else if (navState == 1) {

                        // State unchanged and on route, notify next course point

                        CoursePoint nextCoursePoint = ML.navigationInfo.getNextCoursePoint();
                        if (nextCoursePoint != null) {
                            GeoLocation coursePointLocation = nextCoursePoint.getLocation();
                            double distanceM = userLocation.distanceToM(coursePointLocation);

                            // Within 250m of next course point or within 50m of previous course point?
                            boolean nextStyle;

                            final boolean shouldDisplay;
                            // Two distance rules decide display. Within 250 m of the next point it
                            // shows in the normal style. Farther away it shows in next style only
                            // within 50 m of the previous point. For example, 400 m from the next
                            // point and 30 m past the previous one gives shouldDisplay true and
                            // nextStyle true.
                            if (distanceM < 250) {
                                shouldDisplay = true;
                                nextStyle = false;

                            } else {

                                CoursePoint previousCoursePoint = ML.navigationInfo.getPreviousCoursePoint();
                                if (previousCoursePoint == null) {
                                    shouldDisplay = false;

                                } else {
                                    double prevDistanceM = userLocation.distanceToM(previousCoursePoint.getLocation());
                                    shouldDisplay = prevDistanceM < 50;
                                }

                                nextStyle = shouldDisplay;
                            }

                            if (shouldDisplay) {
                                L.v("onPoll notify course point", nextCoursePoint, "distance", distanceM, "nextStyle", nextStyle);
                                notifMgr.notifyNavCoursePoint(nextCoursePoint, distanceM, nextStyle);
                            } else {
                                L.v("onPoll remove all course point notifications");
                                notifMgr.removeNavCourseNotifs();
                            }

                        }
                    } else {
                        // Cancel all course point updates
                        L.v("onPoll remove all course point notifications");
                        notifMgr.removeNavCourseNotifs();
                    }

                    // A finished outdoor route deselects itself. This stops the navigator and
                    // clears navigationInfo, so later polls fall into the final else branch and
                    // remove all notifications.
                    if (navState == 4) {
                        L.i("onPoll FINISHED deselect route");
                        setSelectedRoute(null);
                    }
                }

            } else {

                // Ensure all on/off and updates are removed
                notifMgr.removeNavCourseNotifs();
                notifMgr.removeNavOnOffNotifs();
            }
        }

        // Polled outside the lock on every cycle, whether or not a navigator is running. They
        // receive data only while the KICKR navigator is active.
        mStdLocationProcessorRoute.onPoll(pollSequence);
        mStdElevationProcessorRoute.onPoll(pollSequence);
    }


    //******************************************************************
    // Route Processors
    //******************************************************************

    private void updateRouteProcessors() {
        // Copies what it needs from both navigation snapshots under the lock, then converts and
        // feeds the processors without holding it.
        GeoLocation geoLocation;
        GeoLocation lastLocation;
        Angle grade;
        Float elevation;
        synchronized (ML) {
            if (ML.navigationInfo != null) {
                geoLocation = ML.navigationInfo.getUserLocation();
                grade = ML.navigationInfo.getRouteGrade();
                elevation = ML.navigationInfo.getLastElevation();
            } else {
                geoLocation = null;
                grade = null;
                elevation = null;
            }
            if (ML.lastNavigationInfo != null) {
                lastLocation = ML.lastNavigationInfo.getUserLocation();
            } else {
                lastLocation = null;
            }
        }

        // Without a current user position nothing is added, so the processors keep their last
        // data.
        if (geoLocation == null) {
            return;
        }

        TimeInstant now = TimeInstant.now();
        double latDeg = geoLocation.getLatDeg();
        double lonDeg = geoLocation.getLonDeg();
        // Prefers the navigator's last elevation and falls back to the elevation stored in the
        // location. A missing grade becomes 0 degrees.
        float elevM = (elevation != null) ? elevation : (float) geoLocation.getElevM();
        double gradeDeg = (grade == null) ? 0 : grade.asDegrees();
        // The bearing runs from the previous poll's position to the current one. On the first poll
        // after a start there is no previous position, so it is 0.
        float bearingDeg = (lastLocation == null) ? 0 : ((float) lastLocation.bearingTo(geoLocation).asDegrees());

        mStdLocationProcessorRoute.addLocationData(now, (float) latDeg, (float) lonDeg, 1, bearingDeg);
        mStdElevationProcessorRoute.addElevGradeData(now.asMs(), elevM, gradeDeg);
    }

    /**
     * Called with true only when the KICKR navigator starts and with false only when it stops.
     * Registration therefore follows KICKR navigation exactly.
     */
    private void registerRouteProcessors(boolean enable) {
        StdPreferredProcessors stdPreferredProcessors = StdPreferredProcessors.get();
        if (enable) {
            stdPreferredProcessors.register(mStdLocationProcessorRoute);
            stdPreferredProcessors.register(mStdElevationProcessorRoute);
        } else {
            stdPreferredProcessors.unregister(mStdLocationProcessorRoute);
            stdPreferredProcessors.unregister(mStdElevationProcessorRoute);
        }
    }

    //******************************************************************
    // BRouteManager Methods
    //******************************************************************

    /**
     * @return the current navigation info, null if not navigating.
     */
    @Nullable
    public BNavigationInfo getNavigationInfo() {
        synchronized (ML) {
            return ML.navigationInfo;
        }
    }

    /**
     * Set whether notifications are muted or not.
     *
     * @param notificationsMuted - true to mute notifications, else false.
     */
    public void setNotificationsMuted(boolean notificationsMuted) {
        // Stays in effect until the next setSelectedRoute, which always resets it to false.
        synchronized (ML) {
            ML.notificationsMuted = notificationsMuted;
        }
    }

    /**
     * @return whether notifications are muted or not.
     */
    public boolean isNotificationsMuted() {
        synchronized (ML) {
            return ML.notificationsMuted;
        }
    }

    @Override
    public void setSelectedRoute(@Nullable RouteImplem route) {
        L.i("setSelectedRoute", route);
        super.setSelectedRoute(route);
        synchronized (ML) {
            ML.notificationsMuted = false;
            restartNavigator();
            if (ML.mockSelectedRoutes) {
                setSelectedMockRoute(route);
            }
        }
    }

    public boolean isMockRouteAllowed() {
        return MockRoutePlayer.isAllowed(getContext());
    }

    /**
     * The assignment is made under the lock and playback restarts after it is released. Passing
     * null stops route playback but still starts the mock location provider.
     */
    public void setSelectedMockRoute(@Nullable RouteImplem route) {
        synchronized (ML) {
            ML.selectedMockRoute = route;
        }
        startMockLocations();
    }

    @Override
    public void syncRoutes() {
        RouteSyncManager syncMgr = getRouteSyncManager();

        L.i("syncRoutes syncNonNetworkProviders");
        syncMgr.syncNonNetworkProviders();

        if (!syncMgr.hasAuthenticatedNetworkProviders()) {
            L.i("syncRoutes no network providers to sync");
            return;
        }

        // Ensure wifi has been turned on before syncing network routes
        BWifiManager wifiMgr = BWifiManager.get();
        // Requesting the lock turns Wi-Fi on if needed. The result says whether the request
        // succeeded and whether Wi-Fi is already connected.
        int wifiResult = wifiMgr.registerWakeLock(BWifiWakeLock.ROUTES);
        if (!BWifiWakeLockResult.isResultOk(wifiResult)) {
            L.w("syncRoutes registerWakeLock FAILED", BWifiWakeLockResult.toString(wifiResult));
            return;
        }

        // When the lock is granted but Wi-Fi is not yet connected, the network sync happens later
        // in mBWifiManagerListener.onWifiConnected.
        if (!BWifiWakeLockResult.isResultConnected(wifiResult)) {
            L.i("syncRoutes wifi not connected yet, waiting...");
            return;
        }

        L.i("syncRoutes", wifiResult, "syncNetworkProviders");
        syncMgr.syncNetworkProviders();
    }

    /**
     * The existing navigator is always stopped first, so its notifications and processor
     * registration are undone before the new one is chosen. KICKR presence alone decides which
     * navigator type is built.
     */
    private void restartNavigator() {
        L.i("restartNavigator");
        synchronized (ML) {
            stopNavigator();

            RouteImplem route = getSelectedRoute();
            if (route != null) {
                L.i("restartNavigator", route);
                StdKickrManager kickrMgr = StdKickrManager.get();
                if (kickrMgr.isKickrPresent()) {
                    L.i("restartNavigator", route, "using kickr navigator");
                    ML.kickrNavigator = new BKickrNavigator(route);
                    ML.kickrNavigator.start();
                    // Starts the trainer at flat grade with no coefficients. The first onPoll then
                    // replaces these values from the route.
                    kickrMgr.setRouteMode(null, null, 0.0, null, null);
                    registerRouteProcessors(true);
                    Listener.notifyKickrNavigationChanged(getContext(), true);
                } else {
                    L.i("restartNavigator", route, "using outdoor navigator");
                    ML.navigator = new BRouteNavigator(route);
                    Listener.notifyOutdoorNavigationChanged(getContext(), true);
                }
            } else {
                // Reached after every deselection, because stopNavigator has already run.
                // Navigation simply stays off.
                L.e("restartNavigator no route selected");
            }
        }
    }

    private void stopNavigator() {
        L.i("stopNavigator");
        synchronized (ML) {
            // A change notification is broadcast only for a navigator that was actually running,
            // so repeated calls send nothing extra.
            if (ML.navigator != null) {
                L.i("stopNavigator stopping outdoor navigator");
                ML.navigator = null;
                Listener.notifyOutdoorNavigationChanged(getContext(), false);
            }
            if (ML.kickrNavigator != null) {
                L.i("stopNavigator stopping kickr navigator");
                ML.kickrNavigator.stop();
                ML.kickrNavigator = null;
                registerRouteProcessors(false);
                Listener.notifyKickrNavigationChanged(getContext(), false);

            }
            // Cleared even when no navigator was running, so getValue reports not sourced right
            // after any stop.
            ML.navigationInfo = null;
        }
    }

    private void startMockLocations() {
        // Stopping first interrupts any existing player, so repeated calls never leave two players
        // pushing locations.
        stopMockLocations();

        // The provider starts even when no mock route is set, which lets single MOCKLOCATION
        // pushes work on their own.
        mMockLocationProvider.start();

        synchronized (ML) {
            if (ML.selectedMockRoute != null) {
                ML.mockRoutePlayer = new MockRoutePlayer(ML.selectedMockRoute, mMockLocationProvider);
                ML.mockRoutePlayer.start();
            }
        }
    }

    private void stopMockLocations() {
        synchronized (ML) {
            // The player is interrupted and dropped under the lock, but the provider shutdown
            // happens after the lock is released.
            if (ML.mockRoutePlayer != null) {
                ML.mockRoutePlayer.interrupt();
                ML.mockRoutePlayer = null;
            }
        }
        mMockLocationProvider.shutdown();
    }

    /**
     * Returns false, so this manager does not ask for a route sync at startup. Syncing starts
     * through syncRoutes and the Wi-Fi connection callback instead.
     */
    @Override
    protected boolean syncRoutesOnStartup() {
        return false;
    }

    //******************************************************************
    // Singleton
    //******************************************************************

    @NonNull
    public static synchronized BRouteManager get() {
        // Fetches the instance from StdApp on the first call and caches it. The method is
        // synchronized, so concurrent first calls store it only once.
        if (sInstance == null) {
            sInstance = StdApp.getManager(BRouteManager.class);
        }
        return sInstance;
    }
}
