/*
 * Keeps the set of markers and polylines that should appear on a MapboxMap owned by a subclass,
 * and brings the map into line with that set. Callers add or remove entries by string key.
 * syncMarkers and syncPolylines then put missing objects on the map, take off unwanted ones and
 * call onObjectsChanged when anything moved. Routes, crumb definitions, encoded polyline strings
 * and recorded workout files are each turned into a StdMapPath, some on background threads
 * bracketed by registerProgressClient and deregisterProgressClient, and all of them end in
 * addPolyline. init sets the user marker icon before that marker is shown.
 */
package com.ralrevio.support.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.crux.fit.CruxFitParser;
import com.ralrevio.crux.fit.CruxFitParserOptions;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.gps.PolylineCodec;
import com.ralrevio.support.routes.StdCrumbDefn;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.routes.StdRouteTaskFromRouteSummary;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class StdMapViewObjectManager {

    @NonNull
    private static final String TAG = "StdMapViewObjectManager";

    /**
     * Reserved marker id for the user location marker in mMarkers.
     */
    private static final String KEY_USER_MARKER = "#UserMarker#";

    /**
     * Reserved polyline key under which the selected route is drawn and removed.
     */
    private static final String KEY_SELECTED_ROUTE = "#SelectedRoute#";

    /**
     * Reserved polyline key under which the current live workout is drawn and removed.
     */
    private static final String KEY_CURRENT_WORKOUT = "#CurrentWorkout#";

    /**
     * Created once with empty options. init gives it its icon and refreshUserMarker sets its
     * position and wanted flag. The same object is reused each time it is shown or hidden.
     */
    @NonNull
    private final StdMapViewMarker mUserMarker = new StdMapViewMarker(KEY_USER_MARKER, new MarkerOptions());

    /**
     * A list rather than a map, so one id can appear twice for a while. addMarker appends the new
     * marker and only flags the old one unwanted, and syncMarkers later drops the unwanted entry.
     */
    @NonNull
    private final List<StdMapViewMarker> mMarkers = new ArrayList<>();

    /**
     * One PolylineOptions per caller key. A put for the same key replaces the earlier options, and
     * syncPolylines then takes the old line off the map.
     */
    @NonNull
    private final Map<String, PolylineOptions> mPolylines = new HashMap<>();

    private boolean mShowCurrentLocationMarker;

    private boolean mShowSelectedRoute;

    private boolean mShowLiveWorkout;

    /**
     * Package-private, so only subclasses in this package can be created.
     */
    StdMapViewObjectManager() {
    }

    //** subclass

    protected abstract void registerProgressClient(@NonNull String key);

    /**
     * Paired with registerProgressClient by key. Each async path here calls it once when its
     * result arrives, including when the result is null.
     */
    protected abstract void deregisterProgressClient(@NonNull String key);

    /**
     * Called after a sync changed the map, or after a user-location refresh that did not add a
     * marker.
     */
    protected abstract void onObjectsChanged();

    @NonNull
    protected abstract Context getContext();

    @Nullable
    protected abstract MapboxMap getMapBoxMap();

    @Nullable
    protected abstract LatLng getLocation();

    /**
     * Called on the main thread with the built route, before its crumb definition is converted to
     * a path.
     */
    protected abstract void onRouteDecoded(@NonNull String polylineKey, @NonNull RouteImplem route);

    /**
     * Called from syncPolylines each time a set of options is added to the map.
     */
    protected abstract void onPolylineAdded(@NonNull String polylineKey, @NonNull PolylineOptions options);

    //** package

    void init(@NonNull Context context) {
        // Only the icon is set here; the user marker stays off the map until refreshUserMarker
        // flags it wanted with a known location.
        Icon userIcon = IconFactory.getInstance(context).fromResource(R.drawable.blue_marker);
        mUserMarker.setIcon(userIcon);
    }

    /**
     * Passes false, so a poll redraws only a local live session path and never starts parsing a
     * workout file.
     */
    void onPoll() {
        refreshLiveWorkout(false, "onPoll");
        refreshUserMarker();
    }

    @NonNull
    List<StdMapViewMarker> copyMarkers() {
        // Shallow snapshot; it can still hold markers flagged unwanted if a sync was deferred or
        // skipped for lack of a map.
        return new ArrayList<>(mMarkers);
    }

    @NonNull
    List<PolylineOptions> copyPolylines() {
        // HashMap values, so the order of the returned list is unspecified.
        return new ArrayList<>(mPolylines.values());
    }

    /**
     * Deduplicates by marker id. For example, if "r-0" exists at (1,2), adding "r-0" at (1,2)
     * returns at once and nothing changes, even when syncMarker is true. Adding "r-0" at (3,4)
     * flags the old entry unwanted and appends the new one. With syncMarker false the map is
     * untouched until a later syncMarkers call.
     */
    public void addMarker(@NonNull StdMapViewMarker stdMarker, boolean syncMarker) {
        final String markerId = stdMarker.getMarkerId();

        for (StdMapViewMarker existing : mMarkers) {
            if (existing.getMarkerId().equals(markerId)) {
                if (existing.isSamePosition(stdMarker)) {
                    Log.v(TAG, "addMarker same location", stdMarker);
                    return; // already added at same position
                }
                existing.setWanted(false); // remove existing marker at different position
            }
        }

        mMarkers.add(stdMarker);

        if (syncMarker) {
            syncMarkers();
        }
    }

    /**
     * Convenience form that builds a marker with no title and syncs it at once.
     */
    public void addMarker(@NonNull Context ctx, @NonNull String key, double lat, double lng, @DrawableRes int drawId) {
        StdMapViewMarker marker = createMarker(ctx, key, drawId, new LatLng(lat, lng), null);
        addMarker(marker, true);
    }

    /**
     * Needs at least two points; otherwise it logs and returns without changing anything. An icon
     * id of 0 means no marker at that end. For example, key "route" with five points, a start icon
     * and end 0 gives one marker, "route-0", at points.get(0). The markers are added unsynced and
     * flushed by the single syncMarkers call.
     */
    public void addPolyline(@NonNull String key, @NonNull PolylineOptions polylineOptions,
                            @DrawableRes int iconStartId, @DrawableRes int iconEndId) {

        List<LatLng> points = polylineOptions.getPoints();

        if (points == null) {
            Log.e(TAG, "addPolyline null points", key);
            return;
        }

        int size = points.size();

        if (size < 2) {
            Log.e(TAG, "addPolyline no points", key, size);
            return;
        }

        mPolylines.put(key, polylineOptions);
        syncPolylines(); // show polyline

        if (iconStartId != 0 || iconEndId != 0) {
            Context ctx = getContext();

            if (iconStartId != 0) {
                StdMapViewMarker markerStart = createMarker(ctx, key + "-0", iconStartId, points.get(0), null);
                addMarker(markerStart, false); // synced below
            }

            if (iconEndId != 0) {
                StdMapViewMarker markerEnd = createMarker(ctx, key + "-1", iconEndId, points.get(size - 1), null);
                addMarker(markerEnd, false);
            }

            syncMarkers();
        }
    }

    /**
     * Clears the previous line and its end markers first. If the decoded points give no path, the
     * key stays removed.
     */
    public void addPolyline(@NonNull String key, @NonNull String polylinePoints) {
        removePolyline(key);

        final StdMapPath.Builder pathBuilder = new StdMapPath.Builder();

        PolylineCodec.PolylineLatLonCallback callback = new PolylineCodec.PolylineLatLonCallback() {
            @Override
            public void onPolylineLatLon(double lat, double lon) {
                pathBuilder.add(lat, lon);
            }
        };
        // Decoding runs on the calling thread; each decoded pair is appended to the builder
        // through the callback before build is called.
        PolylineCodec.decode(polylinePoints, callback);

        StdMapPath stdMapPath = pathBuilder.build();

        if (stdMapPath == null) {
            Log.e(TAG, "addPolyline invalid stdMapPath");
            return;
        }

        addStdMapPath(key, stdMapPath);
    }

    /**
     * Conversion runs asynchronously. A progress client stays registered until the callback fires,
     * and a null path removes whatever the key showed before.
     */
    @SuppressLint("StaticFieldLeak")
    void addStdCrumbDefn(@NonNull final String key, @NonNull StdCrumbDefn stdCrumbDefn) {

        final String progressKey = "addStdCrumbDefn-" + key;
        Log.v(TAG, ">> StdMapUtils convertStdCrumbDefnToStdMapPathAsync in addStdCrumbDefn");
        registerProgressClient(progressKey);

        StdMapUtils.StdMapPathCallback callback = new StdMapUtils.StdMapPathCallback() {
            @Override
            public void onStdMapPath(@Nullable StdMapPath stdMapPath) {
                deregisterProgressClient(progressKey);
                Log.ve(TAG, stdMapPath != null, "<< StdMapUtils onStdMapPath in addStdCrumbDefn", stdMapPath);

                if (stdMapPath == null) {
                    removePolyline(key);
                } else {
                    addStdMapPath(key, stdMapPath);
                }
            }
        };
        StdMapUtils.convertStdCrumbDefnToStdMapPathAsync(stdCrumbDefn, callback);
    }

    /**
     * Flags every marker unwanted and syncs, which empties mMarkers once the map exists.
     */
    public void removeAllMarkers() {
        Log.v(TAG, "removeAllMarkers");
        removeAllMarkers(true);
    }

    public void removeAllMarkers(boolean syncMarker) {
        for (StdMapViewMarker stdMarker : mMarkers) {
            stdMarker.setWanted(false);
        }

        if (syncMarker) {
            syncMarkers();
        }
    }

    /**
     * Flags every entry with this id, since mMarkers can briefly hold more than one for the same
     * id.
     */
    public void removeMarker(@NonNull String markerKey, boolean syncMarker) {
        for (StdMapViewMarker stdMarker : mMarkers) {
            if (stdMarker.getMarkerId().equals(markerKey)) {
                stdMarker.setWanted(false);
            }
        }
        if (syncMarker) {
            syncMarkers();
        }
    }

    /**
     * Passes the path's start and end icon ids through, so an id of 0 on the path suppresses that
     * marker.
     */
    public void addStdMapPath(@NonNull String key, @NonNull StdMapPath stdMapPath) {
        addPolyline(key,
                stdMapPath.getPolyline(),
                stdMapPath.getStartMarker(),
                stdMapPath.getEndMarker());
    }

    /**
     * Also drops the key+"-buffered" entry. Polylines are synced before markers, and the "-0" and
     * "-1" end markers are flagged without syncing so that one syncMarkers call removes both.
     */
    protected void removePolyline(@NonNull String key) {
        mPolylines.remove(key);
        mPolylines.remove(key + "-buffered");
        syncPolylines();

        removeMarker(key + "-0", false);
        removeMarker(key + "-1", false);
        syncMarkers();
    }

    /**
     * Reflects wanted state in mPolylines, which may differ from the map until the next sync.
     */
    public boolean hasPolyline(@NonNull String key) {
        return mPolylines.containsKey(key);
    }

    public int getPolylineCount() {
        return mPolylines.size();
    }

    public boolean isShowCurrentLocationMarker() {
        return mShowCurrentLocationMarker;
    }

    /**
     * The new flag takes effect at once through refreshUserMarker, which may hide the marker or
     * place it at the current location.
     */
    public void setShowCurrentLocationMarker(boolean showCurrentLocationMarker) {
        this.mShowCurrentLocationMarker = showCurrentLocationMarker;
        refreshUserMarker();
    }

    public void setShowLiveWorkout(boolean showLiveWorkout) {
        Log.v(TAG, "setShowLiveWorkout", showLiveWorkout);
        this.mShowLiveWorkout = showLiveWorkout;
        refreshLiveWorkout(false, "setShowLiveWorkout");
    }

    public void setShowSelectedRoute(boolean showSelectedRoute) {
        Log.v(TAG, "setShowSelectedRoute", showSelectedRoute);
        this.mShowSelectedRoute = showSelectedRoute;
        refreshSelectedRoute();
    }

    /**
     * Uses the same key derivation as removeRoute, so the two calls pair up; routes added this way
     * are never reversed.
     */
    public void addRoute(@NonNull StdRouteId stdRouteId) {
        Log.v(TAG, "addRoute", stdRouteId);
        addRoute(getPolylineId(stdRouteId), stdRouteId, false);
    }

    public void removeRoute(@NonNull StdRouteId stdRouteId) {
        Log.v(TAG, "removeRoute", stdRouteId);
        removePolyline(getPolylineId(stdRouteId));
    }

    /**
     * Joins the provider type and provider id with a hyphen; for example type A and id 42 give
     * "A-42".
     */
    private static String getPolylineId(@NonNull StdRouteId stdRouteId) {
        return stdRouteId.getStdRouteProviderType() + "-" + stdRouteId.getProviderId();
    }

    /**
     * Same hyphen scheme for workouts: app token, then workout number.
     */
    private static String getPolylineId(@NonNull StdWorkoutId stdWorkoutId) {
        return stdWorkoutId.getAppToken() + "-" + stdWorkoutId.getWorkoutNum();
    }

    /**
     * Reads the stored route summary and builds the route off the main thread. onPostExecute then
     * runs on the main thread, where it deregisters the progress client, reports the route and
     * starts crumb conversion under the same key.
     */
    @SuppressLint("StaticFieldLeak")
    void addRoute(@NonNull final String key, @NonNull final StdRouteId stdRouteId, final boolean reversed) {
        Log.v(TAG, "addRoute", key, stdRouteId);

        final File routesFile = StdFileManager.get().getRoutesFolder();

        // Without a routes folder nothing can be built, so any line already under this key is
        // removed rather than left stale.
        if (routesFile == null) {
            Log.e(TAG, "addRoute FS error");
            removePolyline(key);
            return;
        }

        final String progressKey = "addRoute-" + key;
        registerProgressClient(progressKey);

        Log.v(TAG, ">> AsyncTask executeOnExecutor in addRoute", stdRouteId);
        // THREAD_POOL_EXECUTOR lets several route loads run in parallel instead of queueing on
        // AsyncTask's serial default executor.
        new AsyncTask<Void, Void, RouteImplem>() {
            @Override
            @Nullable
            protected RouteImplem doInBackground(Void... voids) {
                Log.v(TAG, "<< AsyncTask doInBackground in addRoute", stdRouteId);
                ParseRoute parseRouteSummary = LocalRouteStore.querySync(stdRouteId);

                if (parseRouteSummary != null) {
                    return StdRouteTaskFromRouteSummary.buildRoute(parseRouteSummary, routesFile, reversed).getRoute();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(@Nullable RouteImplem route) {
                Log.v(TAG, "<< AsyncTask onPostExecute in addRoute", stdRouteId, route);
                deregisterProgressClient(progressKey);

                if (route == null) {
                    Log.e(TAG, "addRoute no route");
                    removePolyline(key);
                    return;
                }

                onRouteDecoded(key, route);
                addStdCrumbDefn(key, route); // registers its own progress client
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Derives the key from the workout id, so repeated calls for the same workout replace its
     * line.
     */
    public void addWorkout(@NonNull StdWorkoutId stdWorkoutId, boolean showEndMarker) {
        Log.v(TAG, "addWorkout", stdWorkoutId);

        addWorkout(getPolylineId(stdWorkoutId), stdWorkoutId, showEndMarker);
    }

    /**
     * The FIT file lookup runs synchronously and only the parse is asynchronous. If the folder or
     * file is missing it returns without touching any existing line for polylineId.
     */
    public void addWorkout(@NonNull final String polylineId, @NonNull final StdWorkoutId stdWorkoutId,
                           final boolean showEndMarker) {
        Log.v(TAG, "addWorkout", polylineId, stdWorkoutId);

        File fitFolder = StdFileManager.get().getFitFolder();

        if (fitFolder == null) {
            Log.e(TAG, "addWorkout FS error");
            return;
        }

        StdFitFile stdFitFile = StdFitFile.queryFirst(fitFolder, stdWorkoutId);

        if (stdFitFile == null) {
            Log.v(TAG, "addWorkout no stdFitFile", stdWorkoutId);
            return;
        }

        final String fitFilePath = stdFitFile.getFile().getPath();
        final StdMapPath.Builder builder = new StdMapPath.Builder();

        Log.v(TAG, ">> CruxFitParser parseAsync in addWorkout");
        // SKIP_HEADER is passed to the parser; only location records reach the builder, each with
        // its UTC timestamp.
        CruxFitParser fitParser = new CruxFitParser(fitFilePath, CruxFitParserOptions.SKIP_HEADER) {
            @Override
            protected void onLocation(long utcTimestamp, double lat, double lon) {
                builder.add(utcTimestamp, lat, lon);
            }
        };

        CruxFitParser.CruxFitParserCallback callback = new CruxFitParser.CruxFitParserCallback() {
            @Override
            public void onComplete(boolean ok) {
                Log.v(TAG, "<< CruxFitParser onComplete ", ToString.ok(ok));
                StdMapPath stdMapPath = builder.build();

                if (stdMapPath == null) {
                    Log.w(TAG, "addWorkout no stdMapPath", stdWorkoutId);
                    return;
                }

                if (!showEndMarker) {
                    // 0 makes addPolyline skip the end marker.
                    stdMapPath.setEndMarker(0);
                }
                addStdMapPath(polylineId, stdMapPath);
            }
        };
        fitParser.parseAsync(callback);
    }

    /**
     * A null reversed flag from the route manager is treated as not reversed. No selected route
     * clears the key.
     */
    void refreshSelectedRoute() {
        if (getMapBoxMap() == null) {
            Log.w(TAG, "refreshSelectedRoute no map");
            return;
        }

        if (!mShowSelectedRoute) {
            removePolyline(KEY_SELECTED_ROUTE);
            return;
        }

        StdRouteManager stdRouteManager = StdRouteManager.get();
        StdRouteId stdRouteId = stdRouteManager.getSelectedRouteId();
        Boolean reversed = stdRouteManager.isSelectedRouteReversed();
        if (reversed == null) {
            reversed = false;
        }

        Log.v(TAG, "refreshSelectedRoute", stdRouteId, reversed);

        if (stdRouteId == null) {
            removePolyline(KEY_SELECTED_ROUTE);
        } else {
            addRoute(KEY_SELECTED_ROUTE, stdRouteId, reversed);
        }
    }

    /**
     * Prefers the path of the live session held locally. Otherwise it looks up a live workout id
     * and parses that workout's file only when the caller allows it. If an id exists but fetching
     * is not allowed, the current line is left as it is.
     */
    void refreshLiveWorkout(boolean allowGetLiveElemntWorkoutFromServer, @NonNull String reason) {
        if (getMapBoxMap() == null) {
            Log.w(TAG, "refreshLiveWorkout no map");
            return;
        }

        if (!mShowLiveWorkout) {
            removePolyline(KEY_CURRENT_WORKOUT);
            return;
        }

        final StdWorkoutLiveStateManager stdWorkoutLiveStateManager = StdWorkoutLiveStateManager.get();
        final StdSessionWorkout stdSessionWorkout = StdSessionManager.get().getLiveWorkout();

        if (stdSessionWorkout != null) {
            StdMapPath stdMapPath = stdSessionWorkout.getStdMapPath();

            if (stdMapPath != null) {
                Log.v(TAG, "refreshLiveWorkout local");
                // Clears the end icon so the live path is drawn with its start marker only.
                stdMapPath.setEndMarker(0);
                addStdMapPath(KEY_CURRENT_WORKOUT, stdMapPath);
            } else {
                Log.w(TAG, "refreshLiveWorkout live workout has no stdMapPath");
                removePolyline(KEY_CURRENT_WORKOUT);
            }
        } else {
            final StdWorkoutId stdWorkoutId = stdWorkoutLiveStateManager
                    .getLiveStdWorkoutId(StdWorkoutLiveStateManager.StdWorkoutLiveSource.ELEMNT);

            if (stdWorkoutId != null) {
                if (allowGetLiveElemntWorkoutFromServer) {
                    Log.v(TAG, "refreshLiveWorkout elemnt");
                    addWorkout(KEY_CURRENT_WORKOUT, stdWorkoutId, false);
                }
            } else {
                removePolyline(KEY_CURRENT_WORKOUT);
            }
        }
    }

    /**
     * Hiding syncs at once, which takes the marker off the map and out of mMarkers. With the
     * marker shown but no location known, nothing changes.
     */
    private void refreshUserMarker() {
        if (!mShowCurrentLocationMarker) {
            mUserMarker.setWanted(false);
            syncMarkers();
            return;
        }

        LatLng latLng = getLocation();

        if (latLng == null) {
            return;
        }

        mUserMarker.setWanted(true);

        // A true result from setLocation goes through addMarker with sync; otherwise only
        // onObjectsChanged is called.
        if (mUserMarker.setLocation(latLng)) {
            addMarker(mUserMarker, true); // location changed, re-add and sync the marker
        } else {
            onObjectsChanged();
        }
    }

    /**
     * Without a map it asserts and returns with the lists unchanged. Wanted markers that have no
     * Marker yet are added. Unwanted ones are removed from the map and from mMarkers through the
     * iterator, which is what lets flagged markers leave the list. Wanted markers that already
     * have a Marker are left alone.
     */
    private void syncMarkers() {
        boolean changed = false;

        MapboxMap map = getMapBoxMap();

        if (map == null) {
            Logger.assert_("Call after StdMapViewParent.onMapReady()");
            return;
        }

        Iterator<StdMapViewMarker> iter = mMarkers.iterator();

        while (iter.hasNext()) {
            StdMapViewMarker stdMarker = iter.next();
            Marker marker = stdMarker.getMarker();

            if (stdMarker.isWanted()) {
                if (marker == null) {
                    Log.v(TAG, "syncMarkers adding", stdMarker);
                    Marker marker2 = map.addMarker(stdMarker.getMarkerOptions());
                    stdMarker.setMarker(marker2);
                    changed = true;
                }
            } else {
                Log.v(TAG, "syncMarkers removing", stdMarker);
                if (marker != null) map.removeMarker(marker);
                stdMarker.setMarker(null);
                iter.remove();
                changed = true;
            }
        }

        if (changed) {
            onObjectsChanged();
        }
    }

    /**
     * Matches on the Polyline object that each set of options reports. Any polyline on the map
     * that matches no entry in mPolylines is removed, whatever code added it.
     */
    private void syncPolylines() {
        boolean changed = false;

        MapboxMap map = getMapBoxMap();

        if (map == null) {
            Logger.assert_("Call after StdMapViewParent.onMapReady()");
            return;
        }

        // Add wanted polylines missing from the map, then remove any not wanted
        final List<Polyline> mapPolylines = new ArrayList<>(map.getPolylines());
        final List<Polyline> wantedPolylines = new ArrayList<>();

        for (Map.Entry<String, PolylineOptions> entry : mPolylines.entrySet()) {
            String key = entry.getKey();
            PolylineOptions options = entry.getValue();
            Polyline p = options.getPolyline();

            if (!mapPolylines.contains(p)) {
                Log.v(TAG, "syncPolylines adding", options);
                map.addPolyline(options);
                onPolylineAdded(key, options);
                changed = true;
            }

            wantedPolylines.add(p);
        }

        for (Polyline p : mapPolylines) {
            if (!wantedPolylines.contains(p)) {
                Log.v(TAG, "syncPolylines removing", p);
                map.removePolyline(p);
                changed = true;
            }
        }

        if (changed) {
            onObjectsChanged();
        }
    }

    /**
     * Looks up the icon from the resource id. The position and title are set only when given, so a
     * null latLng leaves the position unset.
     */
    @NonNull
    static StdMapViewMarker createMarker(@NonNull Context ctx, @NonNull String key, @DrawableRes int drawId,
                                         @Nullable LatLng latLng, @Nullable String iconTitle) {
        IconFactory iconFactory = IconFactory.getInstance(ctx);
        Icon icon = iconFactory.fromResource(drawId);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(icon);

        if (latLng != null) {
            markerOptions.position(latLng);
        }

        if (iconTitle != null) {
            markerOptions.setTitle(iconTitle);
        }

        return new StdMapViewMarker(key, markerOptions);
    }

}
