/*
 * Queues uploads of recorded workouts to authorized share sites and runs them one at a time. The
 * registration methods locate the workout's FIT file and filter sites by authorization, upload
 * capability and auto-upload settings, then create one queue item per site. Items for FIT-capable
 * sites are also stored as JSON in prefs so they survive restarts, while other sites get in-memory
 * items that hold a decoded workout. Starting an item checks the network, the workout content and
 * a remote upload status before handing the item to the site. The site reports back through the
 * UploadListener callbacks, which record the result, remove the item, broadcast the outcome and
 * start the next item.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.intents.NetworkIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.app.StdAnalyticsManager;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.export.Exporter;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.parse.ParseShareSiteStatus;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutFit;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues and performs the upload of workouts to the authorized share sites. Items that can be persisted are also
 * stored in SharedPrefs so that they can be retried later (e.g. when the network returns).
 */

public class ShareSiteUploadManager extends StdManager implements ShareSite.UploadListener {

    /**
     * One logger is shared by the outer class and every inner class, including the anonymous
     * intent listeners.
     */
    @NonNull
    private static final Logger L = new Logger("ShareSiteUploadManager");

    // Singleton reference, see get()
    @SuppressLint("StaticFieldLeak")
    private static ShareSiteUploadManager sInstance;

    /**
     * Credential and authorization store: it lists the authorized sites for registration, and the
     * debug receiver can set, delete, export and import credentials through it.
     */
    @NonNull
    protected final ShareSiteDataStore mDataStore;

    /**
     * All upload sequencing goes through this object. It holds the in-memory queue, the item in
     * flight and the persisted copy in prefs.
     */
    @NonNull
    private final UploadQueue mUploadQueue;

    /**
     * Java runs field initializers such as ML, mRecentResults and the listeners after super(ctx)
     * and before the rest of this body, so they already exist when the UploadQueue constructor
     * reloads persisted items.
     */
    public ShareSiteUploadManager(@NonNull Context ctx) {
        super(ctx);
        mDataStore = new ShareSiteDataStore(ctx);
        // Building the queue reads the prefs file immediately, so FIT uploads left from an earlier
        // run are back in the live queue before anything is registered. They are not started until
        // onAllStarted.
        mUploadQueue = new UploadQueue(ctx);
    }

    /**
     * Can be used to check whether the upload of the {@link StdWorkout} to the {@code site} has completed.
     *
     * @param stdWorkoutId {@link StdWorkoutId}
     * @param site {@link ShareSiteType}
     * @return {@code null} if the upload has NOT completed
     */
    @Nullable
    public ShareSiteUploadResult getResult(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType site) {
        // Results are keyed per workout and site, and a newer result overwrites an older one.
        // Nothing in this class removes entries, so a result stays visible for the life of the
        // manager.
        synchronized (ML) {
            return ML.results.get(toKey(site, stdWorkoutId));
        }
    }

    /**
     * Used to determine if an upload of the given {@link StdWorkout} to the given {@code site} is already in-progress.
     *
     * @param stdWorkoutId {@link StdWorkoutId}
     * @param site {@link ShareSiteType}
     * @return {@code true} is upload in progress/queued
     */
    public boolean isQueued(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType site) {
        // Only the in-memory queue is consulted. An item that failed with NO_NETWORK is dropped
        // from the live queue but kept in prefs, so it counts as not queued until it is reloaded.
        return mUploadQueue.isQueued(stdWorkoutId, site);
    }

    public boolean isUploading() {
        // True while any item, running or waiting, is in the live queue.
        return !mUploadQueue.isEmpty();
    }

    @Override
    public void onAllStarted() {
        L.i("onAllStarted");
        super.onAllStarted();
        // Starts whatever populateFromPrefs restored during construction, once all managers have
        // started.
        checkStartNextUpload();
    }

    @Override
    public void onExportProgress(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType site, int percent) {
        // Export progress is only logged. Unlike upload progress, it is not broadcast to
        // listeners.
        L.v("onExportProgress", percent);
    }

    @Override
    public void onUploadFailed(@NonNull StdWorkoutId stdWorkoutId,
                               @NonNull ShareSiteType site,
                               @NonNull ShareSiteUploadError error) {
        L.e("onUploadFailed", stdWorkoutId, site, error);
        // Failure and success share one finish path, and the error decides whether the persisted
        // entry survives. Because that path already starts the next item, the analytics call below
        // runs after the queue has moved on.
        onUploadFinished(stdWorkoutId, site, null, error);

        StdAnalyticsManager.shareFail(site, error);
    }

    @Override
    public void onUploadProgress(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType site, int percent) {
        L.v("onUploadProgress", percent);
        // Only a broadcast happens here; the queue state does not change. The queue itself reports
        // 0 percent just before the remote status query.
        Listener.notifyUploadProgress(getContext(), site, stdWorkoutId, percent);
    }

    @Override
    public void onUploadSuccess(@NonNull StdWorkoutId stdWorkoutId,
                                @NonNull ShareSiteType site,
                                @Nullable String siteWorkoutId) {
        L.i("onUploadSuccess", site, siteWorkoutId);
        // A null error marks success. The site workout id may be null, and it is then left out of
        // the broadcast and the status record.
        onUploadFinished(stdWorkoutId, site, siteWorkoutId, null);

        StdAnalyticsManager.shareOk(site);
    }

    public void registerUpload_StdWorkoutIdToShareSiteType(@NonNull StdWorkoutId stdWorkoutId,
                                                           @NonNull ShareSiteType shareSiteType,
                                                           boolean skipDuplicateCheck) {
        // An empty EnumSet plus one add gives a single-site collection. isManual is true, so an
        // explicit request for one site ignores that site's user auto-upload setting.
        Collection<ShareSiteType> sites = EnumSet.noneOf(ShareSiteType.class);
        sites.add(shareSiteType);

        registerUpload_StdWorkoutIdToShareSiteTypes(stdWorkoutId, sites, skipDuplicateCheck, true);
    }

    @UiThread
    protected void checkStartNextUpload() {
        // The queue returns false only when nothing is running and the live queue is empty. Only
        // then are the results gathered since the last drain handed to the hook. Example: with two
        // items queued, finishing the first starts the second and returns true; finishing the
        // second returns false, and the hook receives both results.
        if (!mUploadQueue.checkStartNextUpload()) {
            onAllUploadsFinished(mRecentResults);
            // The list is cleared right after the hook returns, so a subclass must copy it to keep
            // the results.
            mRecentResults.clear();
        }
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");

        // Registers the network, session and debug receivers; onStop releases the same three. The
        // session listener is what triggers automatic uploads when a workout stops.
        Context ctx = getContext();
        mNetworkIntentListener.start(ctx);
        mStdSessionManagerListener.start(ctx);
        mTestReceiver.start(ctx);

    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");

        mNetworkIntentListener.stop();
        mStdSessionManagerListener.stop();
        mTestReceiver.stop();
    }

    /**
     * Empty hook for subclasses. It runs on whichever thread found the queue drained, and it
     * receives the live list that is cleared immediately afterwards.
     */
    protected void onAllUploadsFinished(@NonNull CopyOnWriteArrayList<ShareSiteUploadResult> results) {
    }

    /**
     * Listen for workout completed so we can automatically upload.
     */
    protected void onWorkoutStopped(@NonNull StdWorkoutId stdWorkoutId) {
        // Automatic uploads pass through two gates: the app-wide switch checked here, then the
        // per-site user switches inside registerUpload_StdWorkoutIdToAll.
        final StdCfgManager cfgManager = StdCfgManager.get();

        if (!cfgManager.isAppAutoUploadEnabled(null)) {
            L.e("onWorkoutStopped", stdWorkoutId, "auto upload disabled");
            return;
        }

        L.d("onWorkoutStopped registering", stdWorkoutId);
        // skipDuplicateCheck is false, so the remote status query can still turn the upload into
        // an immediate success when the site already has the workout.
        registerUpload_StdWorkoutIdToAll(stdWorkoutId, false);
    }

    @Nullable
    protected ShareSite.UploadErrorType performUploadPreChecks(@NonNull ShareSiteType site,
                                                               @NonNull StdPeriod stdPeriodWorkout) {

        // The checks run in a fixed order and the first failure is returned; null means the
        // workout may be uploaded. Workout-type support is tested before any data requirement.
        int cruxWorkoutType = stdPeriodWorkout.getCruxWorkoutType();
        if (!site.supportsWorkoutType(cruxWorkoutType)) {
            return ShareSite.UploadErrorType.SITE_NOT_SUPPORT_WORKOUT_TYPE;
        }

        // A location counts as present when the first LAT and LON values both exist, or the first
        // LAT_GPS and LON_GPS values both exist. A LAT paired with only LON_GPS does not count.
        if (site.requiresLocations()) {
            boolean hasLat = stdPeriodWorkout.getValue(CruxDataType.LAT, CruxAvgType.FIRST) != null;
            boolean hasLon = stdPeriodWorkout.getValue(CruxDataType.LON, CruxAvgType.FIRST) != null;
            boolean hasLatAndLon = hasLat && hasLon;
            boolean hasLatGps = stdPeriodWorkout.getValue(CruxDataType.LAT_GPS, CruxAvgType.FIRST) != null;
            boolean hasLonGps = stdPeriodWorkout.getValue(CruxDataType.LON_GPS, CruxAvgType.FIRST) != null;
            boolean hasLatLonGps = hasLatGps && hasLonGps;
            boolean hasLoc = hasLatAndLon || hasLatLonGps;

            if (!hasLoc) {
                return ShareSite.UploadErrorType.SITE_REQUIRES_LOCATIONS;
            }
        }

        // For sites flagged by this check, the data requirement depends on the activity type
        // mapped from the workout type. Activity types other than the three below get no extra
        // check.
        if (site.isNike()) {
            String nikeActivityType = CruxWorkoutType.getNikeFuelActivityType(cruxWorkoutType);
            // Running and walking need a last SPEED value and fail with SITE_REQUIRES_SPEED
            // without it.
            if (nikeActivityType.equals("RUN") || nikeActivityType.equals("WALK")) {
                if (stdPeriodWorkout.getValue(CruxDataType.SPEED, CruxAvgType.LAST) == null) {
                    return ShareSite.UploadErrorType.SITE_REQUIRES_SPEED;
                }
            } else if (nikeActivityType.equals("CYCLE")) {
                // Cycling passes with SPEED and GRADE, or with POWER_BIKE and an accumulated
                // DISTANCE. Example: power and distance without grade passes through the second
                // pair, while speed alone fails with SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE.
                boolean hasSpeed = stdPeriodWorkout.getValue(CruxDataType.SPEED, CruxAvgType.LAST) != null;
                boolean hasGrade = stdPeriodWorkout.getValue(CruxDataType.GRADE, CruxAvgType.LAST) != null;
                boolean hasSpeedGrade = hasSpeed && hasGrade;

                boolean hasPower = stdPeriodWorkout.getValue(CruxDataType.POWER_BIKE, CruxAvgType.LAST) != null;
                boolean hasDistance = stdPeriodWorkout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM) != null;
                boolean hasPowerDistance = hasPower && hasDistance;

                if (!hasSpeedGrade && !hasPowerDistance) {
                    return ShareSite.UploadErrorType.SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE;
                }
            }
        }

        return null;
    }

    protected boolean registerUpload_StdWorkoutIdToAll(@NonNull StdWorkoutId stdWorkoutId,
                                                       boolean skipDuplicateCheck) {
        // Returns false early when no site is authorized, or when no authorized site has user
        // auto-upload enabled. The called method repeats the per-site filter with isManual false,
        // so only the enabled sites are queued.
        final Collection<ShareSiteType> authorizedSites = mDataStore.getAuthorizedSites();

        if (authorizedSites.isEmpty()) {
            L.w("registerUpload_StdWorkoutIdToAll no authorized sites found");
            return false;
        }

        final StdCfgManager cfgManager = StdCfgManager.get();
        boolean anyAutoUpload = false;

        for (ShareSiteType site : authorizedSites) {
            // The |= collects whether any site is enabled, and a single enabled site is enough to
            // continue.
            anyAutoUpload |= cfgManager.isUserAutoUploadEnabled(site);
        }

        if (!anyAutoUpload) {
            L.w("registerUpload_StdWorkoutIdToAll all sites are auto-upload=false");
            return false;
        }

        // The result is true if at least one site received a new queue item.
        return registerUpload_StdWorkoutIdToShareSiteTypes(stdWorkoutId, authorizedSites, skipDuplicateCheck, false);
    }

    protected boolean registerUpload_StdWorkoutIdToShareSiteTypes(@NonNull StdWorkoutId stdWorkoutId,
                                                                  @NonNull Collection<ShareSiteType> sites,
                                                                  boolean skipDuplicateCheck,
                                                                  boolean isManual) {
        final StdFileManager stdFileManager = StdFileManager.get();
        File fitFolder = stdFileManager.getFitFolder();
        // The FIT file is needed for every site, including sites that take a decoded workout,
        // because registerUpload_StdFitFileToShareSite decodes from this file.
        if (fitFolder == null) {
            L.e("registerUpload_StdWorkoutIdToShareSiteTypes FS error");
            return false;
        }
        // If no FIT file matches the workout id, nothing is queued for any site.
        StdFitFile fitFile = StdFitFile.queryFirst(fitFolder, stdWorkoutId);
        if (fitFile == null) {
            L.e("registerUpload_StdWorkoutIdToShareSiteTypes FIT not found", stdWorkoutId);
            return false;
        }

        final Context ctx = getContext();
        final ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(ctx);
        boolean queued = false;

        final StdCfgManager cfgManager = StdCfgManager.get();

        // Each site must pass three filters: it is authorized, it is an upload provider and, for
        // automatic uploads only, its user auto-upload switch is on. Skipped sites are logged and
        // do not affect the result.
        for (ShareSiteType site : sites) {
            if (!shareSiteDataStore.isAuthorized(site)) {
                L.e("registerUpload_StdWorkoutIdToShareSiteTypes not authorized", site);
                continue;
            }
            if (!site.isUploadProvider()) {
                L.w("registerUpload_StdWorkoutIdToShareSiteTypes not an upload provider", site);
                continue;
            }
            if (!isManual && !cfgManager.isUserAutoUploadEnabled(site)) {
                L.w("registerUpload_StdWorkoutIdToShareSiteTypes auto-upload disabled", site);
                continue;
            }
            // A new ShareSite object is created per site on every registration. queued becomes
            // true when any site got an item.
            queued |= registerUpload_StdFitFileToShareSite(fitFile, site.createShareSite(ctx), skipDuplicateCheck);
        }
        return queued;
    }

    /**
     * Switch for the remote upload-status query in checkStartUpload. It returns true in this
     * class, so the query runs unless a subclass overrides this.
     */
    protected boolean isWahooParseSyncEnabled() {
        return true;
    }

    protected void removeWorkoutFromUploadQueue(@NonNull StdWorkoutId stdWorkoutId) {
        // Removes every site's entry for this workout from both the live and the persisted queue;
        // the item in flight is not stopped.
        mUploadQueue.removeQueueItem(stdWorkoutId);
    }

    /**
     * Keeps two stores under the same toKey keys: liveQueue in memory holds every pending item,
     * and persistentQueue holds JSON only for items whose canQueue is true. currentItem marks the
     * single upload in flight.
     */
    private class UploadQueue {

        /**
         * The fields here are read and written only while holding this object's monitor, which is
         * the ML field below. It is a separate lock from the outer class's ML.
         */
        class MustLock {
            /**
             * Keyed by toKey, so there is at most one item per workout and site. Adding the same
             * pair again replaces the earlier item.
             */
            @NonNull
            final Map<String, UploadQueueItem> liveQueue = new HashMap<>();

            /**
             * Set from the moment checkStartNextUpload starts an item until onUploadFinished
             * clears it. While it is set, no other item starts.
             */
            @Nullable
            UploadQueueItem currentItem = null;
        }

        @NonNull
        final MustLock ML = new MustLock(); // ML lock

        /**
         * The keys mirror liveQueue keys, and the values are JSON from UploadQueueItem.toJson.
         * Entries outlive the process and are dropped only on completion, on a non-network failure
         * or through removeQueueItem.
         */
        @NonNull
        final Prefs persistentQueue;

        UploadQueue(@NonNull Context ctx) {
            // Changing this prefs name would orphan every upload still pending in the old file.
            persistentQueue = new Prefs(ctx, "ShareSiteUploadService-UploadQueue2");
            populateFromPrefs();
        }

        void add(@NonNull UploadQueueItem item) {
            L.i("UploadQueue add", item);

            String key = item.getKey();

            synchronized (ML) {
                // This replaces any item with the same key. registerUpload_StdFitFileToShareSite
                // checks isQueued first, so replacement does not happen through that path.
                ML.liveQueue.put(key, item);
            }

            // The queued broadcast is sent outside the lock, for persistable and memory-only items
            // alike.
            Listener.notifyUploadQueued(getContext(), item.getStdWorkoutId(), item.getShareSiteType());

            // Only persistable items are written. UploadQueueItemStdWorkout returns false here, so
            // its throwing toJson is never reached from this method.
            if (item.canQueue()) {

                try {
                    String json = item.toJson().toString();
                    L.i("UploadQueue add json", json);
                    // The item is stored under the live key, which lets onUploadFinished and
                    // removeQueueItem find it again.
                    persistentQueue.putString(key, json);

                } catch (JSONException ex) {
                    // When serialization fails, the item stays in memory only and is lost if the
                    // process ends before it finishes.
                    L.e("UploadQueue add JSONException", ex);
                    ex.printStackTrace();
                }
            }
        }

        @UiThread
        boolean checkStartNextUpload() {
            // Returns true when an item is already running or was just started, and false only
            // when the live queue is empty.
            synchronized (ML) {
                if (ML.currentItem != null) {
                    L.i("checkStartNextUpload task already running");
                    return true;
                }

                final int size = size();
                if (size > 0) {
                    L.i("checkStartNextUpload starting next task");
                    // The next item is the first in HashMap iteration order, which does not follow
                    // insertion order.
                    ML.currentItem = ML.liveQueue.values().iterator().next();
                    // The item starts while this lock is held. A synchronous failure, such as no
                    // network, re-enters the same lock on the same thread (Java monitors are
                    // reentrant), finishes the item and calls checkStartNextUpload again. Example:
                    // three items with no network each fail in turn, the innermost call finds the
                    // queue empty and fires onAllUploadsFinished, and every outer call still
                    // returns true.
                    ML.currentItem.checkStartUpload();
                    return true;
                } else {
                    L.i("checkStartNextUpload no more tasks");
                    return false;
                }
            }
        }

        boolean isEmpty() {
            synchronized (ML) {
                return ML.liveQueue.isEmpty();
            }
        }

        boolean isQueued(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType site) {
            synchronized (ML) {
                // The key is built exactly like UploadQueueItem.getKey, so the lookup matches
                // stored items.
                String key = ShareSiteUploadManager.toKey(site, stdWorkoutId);
                return ML.liveQueue.containsKey(key);
            }
        }

        /**
         * This acts on currentItem. The ids of the finished upload are not passed in, so the
         * method depends on at most one upload being in flight.
         */
        void onUploadFinished(@Nullable String siteWorkoutId, @Nullable ShareSiteUploadError error) {
            synchronized (ML) {
                // Get the item out of the queue.
                if (ML.currentItem == null) {
                    L.e("onUploadFinished currentItem null");
                    return;
                }

                final boolean succeeded = (error == null);

                // The remote status record is updated first, before the local copies are dealt
                // with.
                ML.currentItem.onUploadFinished(succeeded, siteWorkoutId);

                String key = ML.currentItem.getKey();

                // Success removes the persisted entry. NO_NETWORK keeps it so a later
                // populateFromPrefs brings the item back, and any other error removes it for good.
                if (error == null) {
                    L.i("UploadQueue onUploadFinished OK, removing", ML.currentItem);
                    persistentQueue.remove(key);
                } else if (error.getType() == ShareSite.UploadErrorType.NO_NETWORK) {
                    // Don't delete the item - might be retried when network returns.
                    L.w("UploadQueue onUploadFinished", error, "retry later", ML.currentItem);
                } else {
                    L.e("UploadQueue onUploadFinished", error, "removing", ML.currentItem);
                    persistentQueue.remove(key);
                }

                // The item leaves the live queue in all three cases, so a NO_NETWORK item then
                // waits only in prefs.
                ML.liveQueue.remove(ML.currentItem.getKey());
                // Clearing currentItem lets the following checkStartNextUpload start another item;
                // without it, that call would report an item still running.
                ML.currentItem = null;
            }
        }

        /**
         * Rebuilds the persistable part of the live queue. It first drops every live item whose
         * canQueue is true, then inserts one rebuilt item per prefs entry, leaving memory-only
         * items untouched.
         */
        void populateFromPrefs() {
            synchronized (ML) {
                Iterator<UploadQueueItem> liveIterator = ML.liveQueue.values().iterator();
                while (liveIterator.hasNext()) {
                    if (liveIterator.next().canQueue()) {
                        liveIterator.remove();
                    }
                }

                // getAll gives every stored entry. Values that are not strings are skipped.
                Set<? extends Map.Entry<String, ?>> items = persistentQueue.getPrefs().getAll().entrySet();
                L.i("UploadQueue", items.size(), "persistent entries found");

                for (Map.Entry<String, ?> kvp : items) {
                    final Object object = kvp.getValue();

                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            L.i("UploadQueue adding", jo);
                            // fromJson chooses the item class from the "class" field. A parse
                            // failure is logged and the entry is skipped but stays in prefs, so
                            // every later reload tries it again.
                            UploadQueueItem item = fromJson(jo);
                            String key = item.getKey();
                            // The key is recomputed from the rebuilt item rather than taken from
                            // the prefs key.
                            ML.liveQueue.put(key, item);

                        } catch (JSONException ex) {
                            L.e("UploadQueue JSONException", ex);
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        void removeQueueItem(@NonNull StdWorkoutId stdWorkoutId) {
            // Example: app token "abc" and workout number 7 give the prefix "abc-7-". It matches
            // "abc-7-3" for any site code but not "abc-70-3", thanks to the trailing dash.
            final String key = toKey_Part1(stdWorkoutId) + "-";

            synchronized (ML) {
                Iterator<Map.Entry<String, UploadQueueItem>> iterator = ML.liveQueue.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, UploadQueueItem> entry = iterator.next();
                    String searchKey = entry.getKey();

                    if (searchKey.startsWith(key)) {
                        L.i("removeQueueItem removing item from liveQueue", searchKey);
                        iterator.remove();
                    }
                }

            }

            // Persisted entries are scanned after the lock is released. The prefix rule is the
            // same as for the live queue.
            for (String searchKey : persistentQueue.keySet()) {
                if (searchKey.startsWith(key)) {
                    L.i("removeQueueItem removing item from persistentQueue", searchKey);
                    persistentQueue.remove(searchKey);
                }
            }
        }

        int size() {
            synchronized (ML) {
                return ML.liveQueue.size();
            }
        }
    }

    /**
     * One upload of one workout to one site. Subclasses supply the workout id, start time and app
     * token, the pre-checks, how the upload starts and whether the item can be persisted.
     */
    private abstract class UploadQueueItem {

        @NonNull
        final ShareSite shareSite;

        /**
         * When true, any remote state is treated as NOT_UPLOADED, so the upload runs even when the
         * site already has the workout. It is persisted under the JSON name "forceUpload".
         */
        final boolean skipDuplicateCheck;

        /**
         * The status stays null when the query is skipped or returns nothing, and onUploadFinished
         * then writes nothing back.
         */
        @Nullable
        ParseShareSiteStatus shareSiteStatus; // Set during the ShareSite status check in checkStartUpload()

        UploadQueueItem(@NonNull ShareSite shareSite, boolean skipDuplicateCheck) {
            this.shareSite = shareSite;
            this.skipDuplicateCheck = skipDuplicateCheck;
        }

        /**
         * Reads the site code from "shareSite" and the flag from "forceUpload". An unknown code
         * throws, so populateFromPrefs skips the entry, and a fresh ShareSite is created from the
         * type.
         */
        UploadQueueItem(@NonNull JSONObject jo) throws JSONException {
            int code = jo.getInt("shareSite");
            ShareSiteType type = ShareSiteType.fromCode(code);
            if (type == null) {
                throw new JSONException("Invalid shareSiteTypeCode " + code);
            }
            skipDuplicateCheck = jo.getBoolean("forceUpload");
            shareSite = type.createShareSite(getContext());
        }

        @Override
        public String toString() {
            return "UploadQueueItem [=" + shareSite + " skipDuplicateCheck=" + skipDuplicateCheck + " "
                    + shareSiteStatus + "93";
        }

        /**
         * Compared with this device's app token when the remote state is UNKNOWN.
         */
        @NonNull
        abstract String getAppToken();

        /**
         * The status query identifies the workout on the site by this time.
         */
        @NonNull
        abstract TimeInstant getStartTime();

        @NonNull
        abstract StdWorkoutId getStdWorkoutId();

        @NonNull
        ShareSiteType getShareSiteType() {
            return shareSite.getShareSiteType();
        }

        @Nullable
        protected abstract ShareSite.UploadErrorType performPreChecks();

        /**
         * Must eventually reach one of the manager's upload callbacks. Only those callbacks clear
         * currentItem, so otherwise no other item ever starts.
         */
        @UiThread
        abstract void startUpload();

        /**
         * Runs in a fixed order: network, then pre-checks, then the remote status. Each failure is
         * reported through onUploadFailed, which ends the item and starts the next one before this
         * method returns.
         */
        @UiThread
        void checkStartUpload() {
            final String tag = "checkStartUpload " + shareSite.getShareSiteType();

            // Failing with NO_NETWORK keeps the persisted entry, so the item is retried once the
            // network listener reloads prefs.
            if (!NetworkChecker.isNetworkAvailable(getContext())) {
                L.e(tag, "network not available");
                onUploadFailed(getStdWorkoutId(),
                        getShareSiteType(),
                        new ShareSiteUploadError(ShareSite.UploadErrorType.NO_NETWORK));
                return;
            }

            ShareSite.UploadErrorType preCheckError = performPreChecks();
            if (preCheckError != null) {
                L.e(tag, "doPreChecks FAILED", preCheckError);
                onUploadFailed(getStdWorkoutId(), getShareSiteType(), new ShareSiteUploadError(preCheckError));
                return;
            }

            // When the outer switch method returns false, the status query is skipped and
            // shareSiteStatus stays null.
            if (!ShareSiteUploadManager.this.isWahooParseSyncEnabled()) {
                L.i(tag, "wahoo sync disabled, upload now");
                startUpload();
                return;
            }

            L.i(tag, "wahoo sync enabled, calling ParseShareSiteStatus.query()");

            final ShareSiteType shareSiteType = shareSite.getShareSiteType();
            final TimeInstant startTime = getStartTime();

            // A 0 percent broadcast goes out before the query, so listeners see activity while it
            // runs.
            onUploadProgress(getStdWorkoutId(), getShareSiteType(), 0);

            ParseShareSiteStatus.query(
                    getContext(),
                    shareSiteType,
                    startTime,
                    new ParseShareSiteStatus.QueryCallback() {
                        @Override
                        public void onComplete(@Nullable ParseShareSiteStatus shareSiteStatus) {
                            // The status is stored before it is inspected so that onUploadFinished
                            // can write the final state into it after the upload.
                            UploadQueueItem.this.shareSiteStatus = shareSiteStatus;

                            // A failed query does not block the upload. The status is null, so
                            // nothing is written back afterwards.
                            if (shareSiteStatus == null) {
                                L.e(tag, "ParseShareSiteStatus.query() online check FAILED");
                                startUpload();
                                return;
                            }

                            ShareSiteUploadState shareSiteUploadState = shareSiteStatus.getUploadState();

                            // A missing state is treated as NOT_UPLOADED. skipDuplicateCheck also
                            // forces NOT_UPLOADED, so with it set, the QUEUED, UPLOADING, UPLOADED
                            // and UNKNOWN states all lead to an upload.
                            if (shareSiteUploadState == null) {
                                L.e("onResult invalid state, using NOT_UPLOADED");
                                shareSiteUploadState = ShareSiteUploadState.NOT_UPLOADED;
                            } else if (skipDuplicateCheck) {
                                L.w("onResult forceUpload, setting NOT_UPLOADED was", shareSiteUploadState);
                                shareSiteUploadState = ShareSiteUploadState.NOT_UPLOADED;
                            }

                            switch (shareSiteUploadState) {
                                case NOT_UPLOADED:
                                    L.i(tag, "ParseShareSiteStatus.query() OK", shareSiteUploadState, "uploading");
                                    startUpload();
                                    break;

                                case UNKNOWN:
                                    // Same app token: upload anyway. Otherwise query again to find out whether
                                    // this workout has already been uploaded.
                                    if (StdDeviceIdManager.get().getAppToken().equals(getAppToken())) {
                                        // The state is marked NOT_UPLOADED locally;
                                        // onUploadFinished later overwrites it with the final
                                        // state and saves it.
                                        shareSiteStatus.setUploadState(ShareSiteUploadState.NOT_UPLOADED);

                                        L.e(tag,
                                                "ParseShareSiteStatus.query() onComplete",
                                                shareSiteUploadState,
                                                "app token's equal upload anyway");

                                        startUpload();

                                    } else {
                                        // The second query uses the same site and start time. Its
                                        // UNKNOWN is treated like NOT_UPLOADED, so at most two
                                        // queries run before an upload.
                                        ParseShareSiteStatus.query(
                                                getContext(),
                                                shareSiteType,
                                                startTime,
                                                new ParseShareSiteStatus.QueryCallback() {
                                                    @Override
                                                    public void onComplete(
                                                            @Nullable ParseShareSiteStatus shareSiteStatus) {
                                                        UploadQueueItem.this.shareSiteStatus = shareSiteStatus;

                                                        if (shareSiteStatus == null) {
                                                            L.e(tag, "ParseShareSiteStatus.query() online check FAILED");
                                                            startUpload();
                                                            return;
                                                        }

                                                        ShareSiteUploadState shareSiteUploadState2 = shareSiteStatus
                                                                .getUploadState();

                                                        if (shareSiteUploadState2 == null) {
                                                            L.e("ParseShareSiteStatus.query() onComplete invalid state, using NOT_UPLOADED");
                                                            shareSiteUploadState2 = ShareSiteUploadState.NOT_UPLOADED;
                                                        }

                                                        // A missing state was already mapped to
                                                        // NOT_UPLOADED, so every case here leads either to
                                                        // an upload or to an immediate success.
                                                        switch (shareSiteUploadState2) {
                                                            case NOT_UPLOADED:
                                                            case UNKNOWN:
                                                                L.i(tag,
                                                                       "ParseShareSiteStatus.query() onComplete OK",
                                                                       shareSiteUploadState2,
                                                                       "uploading");
                                                                shareSiteStatus.setUploadState(ShareSiteUploadState.NOT_UPLOADED);
                                                                startUpload();
                                                                break;

                                                            case QUEUED:
                                                            case UPLOADING:
                                                            case UPLOADED:
                                                                L.w(tag,
                                                                       "ParseShareSiteStatus.query() onComplete OK",
                                                                       shareSiteUploadState2,
                                                                       "won't upload");
                                                                // The item ends as a success without uploading. The
                                                                // finish path then saves UPLOADED into the status
                                                                // record, even when the remote state was QUEUED or
                                                                // UPLOADING.
                                                                onUploadSuccess(getStdWorkoutId(),
                                                                                shareSiteType,
                                                                                shareSiteStatus.getSiteWorkoutId());
                                                                break;
                                                        }
                                                    }
                                                },
                                                false);
                                    }
                                    break;

                                case QUEUED:
                                case UPLOADING:
                                case UPLOADED:
                                    L.w(tag,
                                           "ParseShareSiteStatus.query() OK",
                                           shareSiteUploadState,
                                           "won't upload");

                                    // This is the same shortcut as in the second query: no upload,
                                    // the remote site workout id is reported, and the status is
                                    // saved as UPLOADED.
                                    onUploadSuccess(getStdWorkoutId(),
                                                    shareSiteType,
                                                    shareSiteStatus.getSiteWorkoutId());
                                    break;
                            }
                        }
                    },
                    true);
        }

        @NonNull
        String getKey() {
            // Format is appToken-workoutNum-siteCode, and it is shared with the queue lookups and
            // the results map.
            return ShareSiteUploadManager.toKey(getShareSiteType(), getStdWorkoutId());
        }

        /**
         * True means the item can be written to prefs and rebuilt by fromJson.
         */
        abstract public boolean canQueue();

        /**
         * Success stores UPLOADED and any failure, NO_NETWORK included, stores NOT_UPLOADED. The
         * site workout id is replaced only when a new one is given.
         */
        void onUploadFinished(boolean succeeded, @Nullable String siteWorkoutId) {
            if (shareSiteStatus != null) {
                shareSiteStatus.setUploadState(succeeded ? ShareSiteUploadState.UPLOADED
                                                         : ShareSiteUploadState.NOT_UPLOADED);

                if (siteWorkoutId != null) {
                    shareSiteStatus.setSiteWorkoutId(siteWorkoutId);
                }

                shareSiteStatus.save();
            }
        }

        /**
         * Writes the base fields only. A subclass adds its own fields plus the "class" name that
         * fromJson requires.
         */
        @NonNull
        JSONObject toJson() throws JSONException {
            JSONObject jo = new JSONObject();

            jo.put("shareSite", shareSite.getShareSiteType().getCode());
            jo.put("forceUpload", skipDuplicateCheck);

            return jo;
        }
    }

    /**
     * Uploads the FIT file directly. It is the only persistable item type and the only one
     * fromJson can rebuild.
     */
    private class UploadQueueItemFit extends UploadQueueItem {

        @NonNull
        final StdFitFile stdFitFile;

        UploadQueueItemFit(@NonNull StdFitFile stdFitFile,
                           @NonNull ShareSiteFit shareSiteFit,
                           boolean forceUpload) {
            super(shareSiteFit, forceUpload);
            this.stdFitFile = stdFitFile;
        }

        /**
         * The FIT file is rebuilt from the stored absolute path. When fromFile returns null, it
         * throws and the reload skips the entry.
         */
        UploadQueueItemFit(@NonNull JSONObject jo) throws JSONException {
            super(jo);
            String stdFitFilePath = jo.getString("stdFitFilePath");
            File stdFitFile = new File(stdFitFilePath);
            StdFitFile sFitFile = StdFitFile.fromFile(stdFitFile);
            if (sFitFile == null) {
                throw new JSONException("Invalid stdFitFile " + stdFitFile);
            }
            this.stdFitFile = sFitFile;
        }

        @Override
        public String toString() {
            return "UploadQueueItemFit [stdFitFile=" + stdFitFile + " " + super.toString() + "]";
        }

        @Override
        @Nullable
        protected ShareSite.UploadErrorType performPreChecks() {
            ShareSiteType shareSiteType = shareSite.getShareSiteType();
            StdWorkoutId stdWorkoutId = getStdWorkoutId();

            // The workout summary is loaded from the database by id. If none is found, the item
            // fails with IO_ERROR before any site-specific check.
            StdPeriodDao stdPeriodWorkout = StdPeriodDao.queryWorkout(stdWorkoutId);
            if (stdPeriodWorkout == null) {
                L.e("performPreChecks queryWorkout FAILED", stdWorkoutId);
                return ShareSite.UploadErrorType.IO_ERROR;
            }

            return performUploadPreChecks(shareSiteType, stdPeriodWorkout);
        }

        @Override
        @NonNull
        String getAppToken() {
            return stdFitFile.getAppToken();
        }

        @Override
        @NonNull
        TimeInstant getStartTime() {
            // The start time comes from the FIT file's millisecond value.
            return TimeInstant.fromMs(stdFitFile.getStartTimeMs());
        }

        @NonNull
        @Override
        StdWorkoutId getStdWorkoutId() {
            return stdFitFile.getStdWorkoutId();
        }

        /**
         * The cast requires the item's share site to be a ShareSiteFit. The site reports back
         * through this manager's UploadListener callbacks.
         */
        @Override
        @UiThread
        void startUpload() {
            ((ShareSiteFit) shareSite).uploadFitFile(stdFitFile, ShareSiteUploadManager.this);
        }

        @Override
        @NonNull
        JSONObject toJson() throws JSONException {
            JSONObject jo = super.toJson();

            // The absolute path lets the reload find the file regardless of the current directory.
            // The "class" value must match the name fromJson tests.
            jo.put("stdFitFilePath", stdFitFile.getFile().getAbsolutePath());
            jo.put("class", "UploadQueueItemFit");

            return jo;
        }

        /**
         * FIT items are always written to prefs when added.
         */
        @Override
        public boolean canQueue() {
            return true;
        }
    }

    /**
     * Holds a workout decoded into memory. It is never written to prefs, so it is lost if the
     * process ends before the upload finishes.
     */
    private class UploadQueueItemStdWorkout extends UploadQueueItem {

        @NonNull
        final StdWorkout stdWorkout;

        public UploadQueueItemStdWorkout(@NonNull StdWorkout stdWorkout, @NonNull ShareSite site, boolean forceUpload) {
            super(site, forceUpload);
            this.stdWorkout = stdWorkout;
        }

        @Override
        public String toString() {
            return "UploadQueueItemStdWorkout [" + stdWorkout + " " + super.toString() + "]";
        }

        @Override
        @Nullable
        protected ShareSite.UploadErrorType performPreChecks() {
            ShareSiteType shareSiteType = shareSite.getShareSiteType();
            // The pre-checks use the period data already held by the decoded workout, so no
            // database query is needed.
            StdPeriod stdPeriodWorkout = stdWorkout.getStdPeriodWorkout();

            return performUploadPreChecks(shareSiteType, stdPeriodWorkout);
        }

        @Override
        @NonNull
        String getAppToken() {
            // The app token comes from the workout id.
            return stdWorkout.getStdWorkoutId().getAppToken();
        }

        @Override
        @NonNull
        TimeInstant getStartTime() {
            return stdWorkout.getStartTime();
        }

        @NonNull
        @Override
        StdWorkoutId getStdWorkoutId() {
            return stdWorkout.getStdWorkoutId();
        }

        @Override
        @UiThread
        void startUpload() {
            StdFileManager stdFileManager = StdFileManager.get();
            File tmpFolder = stdFileManager.getPrivateTmpFolder();
            // The site needs a private temporary folder. Without one, the item fails with IO_ERROR
            // through the normal failure path, which removes it and starts the next item.
            if (tmpFolder == null) {
                ShareSite.UploadErrorType errorType = ShareSite.UploadErrorType.IO_ERROR;
                String message = "File system error";
                ShareSiteUploadError error = new ShareSiteUploadError(errorType, message);
                ShareSiteUploadManager.this.onUploadFailed(getStdWorkoutId(), getShareSiteType(), error);
                L.e("startUpload FS error");
                return;
            }
            // The site reports progress and the result through this manager's callbacks.
            shareSite.checkExportAndUpload(stdWorkout, tmpFolder, ShareSiteUploadManager.this);
        }

        @Override
        @NonNull
        JSONObject toJson() throws JSONException {
            // Never reached through add, because canQueue returns false for this class.
            throw new JSONException("Cannot JSON-ize UploadQueueItemStdWorkout");
        }

        @Override
        public boolean canQueue() {
            return false;
        }
    }

    /**
     * Guards the results map. This lock is separate from UploadQueue's ML, and none of the code in
     * this class holds both.
     */
    private static class MustLock {
        @NonNull
        private final Map<String, ShareSiteUploadResult> results
                = new HashMap<String, ShareSiteUploadResult>();
    }

    @NonNull
    private final MustLock ML = new MustLock(); // ML lock

    /**
     * Results since the queue last drained. It is a copy-on-write list because entries are added
     * outside any lock and read by the drain hook.
     */
    @NonNull
    private final CopyOnWriteArrayList<ShareSiteUploadResult> mRecentResults
            = new CopyOnWriteArrayList<ShareSiteUploadResult>();

    /**
     * Receiver for the prefixed debug actions listed in populateFilter. Credential and datastore
     * actions run only when AppEnv.isDebug is true.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        static final String PREFIX = "com.ralrevio.support.share.ShareSiteUploadService.";

        static final String RETRY = PREFIX + "RETRY";
        static final String LIST = PREFIX + "LIST";
        static final String UPLOAD = PREFIX + "UPLOAD";
        static final String UPLOAD_LAST = PREFIX + "UPLOAD_LAST";
        static final String SAVE = PREFIX + "SAVE";
        static final String LOAD = PREFIX + "LOAD";
        static final String EXPORT = PREFIX + "EXPORT";
        static final String AUTH = PREFIX + "AUTH";

        @Override
        @SuppressLint("MissingPermission")
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            switch (action) {
                // Finds the last workout for this device's app token and registers it for all
                // sites with skipDuplicateCheck true.
                case UPLOAD_LAST: {
                    StdPeriodDao stdPeriodWorkout = StdPeriodDao
                            .queryLastWorkout(StdDeviceIdManager.get().getAppToken(), false);
                    if (stdPeriodWorkout != null) {
                        StdWorkoutId stdWorkoutId = stdPeriodWorkout.getStdWorkoutId();
                        registerUpload_StdWorkoutIdToAll(stdWorkoutId, true);

                    } else {
                        L.e("onReceive last workout not found");
                    }
                }
                break;

                case UPLOAD: {
                    // A missing extra yields -1, which the negative check rejects.
                    int woId = intent.getIntExtra("woId", -1);
                    if (woId < 0) {
                        L.e("onReceive invalid woId", woId);
                        return;
                    }

                    // The workout is looked up by this device's app token and the given number.
                    StdPeriodDao stdPeriodWorkout = StdPeriodDao.queryWorkout(StdDeviceIdManager.get().getAppToken(), woId);
                    if (stdPeriodWorkout == null) {
                        L.e("onReceive workout not found", woId);
                        return;
                    }

                    StdWorkoutId stdWorkoutId = stdPeriodWorkout.getStdWorkoutId();
                    // skipDuplicateCheck is true, so the remote status cannot turn the upload into
                    // a no-op.
                    registerUpload_StdWorkoutIdToAll(stdWorkoutId, true);
                }
                break;

                case AUTH: {
                    // Outside debug builds, the request is logged and ignored.
                    if (!AppEnv.isDebug(getContext())) {
                        L.e("onReceive AUTH ignored");
                        break;
                    }
                    int site = intent.getIntExtra("site", -1);
                    String value1 = intent.getStringExtra("value1");
                    String value2 = intent.getStringExtra("value2");

                    ShareSiteType siteType = ShareSiteType.fromCode(site);
                    if (siteType != null) {
                        ShareSiteAuthType siteAuthType = siteType.getAuthType();

                        // USERNAME_PASSWORD with both values stores credentials, OAUTH with both
                        // stores a token pair and OAUTH with only value1 stores one token. Any
                        // other combination deletes the site's data; for example,
                        // USERNAME_PASSWORD without value2 deletes it.
                        if (siteAuthType == ShareSiteAuthType.USERNAME_PASSWORD && value1 != null && value2 != null) {
                            L.i("onReceive setUsernamePassword", siteType, value1);
                            mDataStore.setUsernamePassword(siteType, value1, value2);
                        } else if (siteAuthType == ShareSiteAuthType.OAUTH && value1 != null && value2 != null) {
                            L.i("onReceive setAccessToken", siteType);
                            mDataStore.setAccessToken(siteType, value1, value2);
                        } else if (siteAuthType == ShareSiteAuthType.OAUTH && value1 != null) {
                            L.i("onReceive setAccessToken", siteType);
                            mDataStore.setAccessToken(siteType, value1);
                        } else {
                            L.i("onReceive delete", siteType);
                            mDataStore.delete(siteType);
                        }

                    } else {
                        // An unknown code logs every known type with its code.
                        L.e("onReceive failed to get share site type", site);
                        for (ShareSiteType st : ShareSiteType.VALUES) {
                            L.i("ShareSiteType", st, "code=", st.getCode());
                        }
                    }

                }
                break;

                case EXPORT: {
                    // Finds the FIT file by this device's app token and woId, decodes it
                    // asynchronously, then exports every format into a public temporary folder.
                    int woId = intent.getIntExtra("woId", -1);
                    if (woId < 0) {
                        L.e("onReceive invalid workoutId (woId)", woId);
                        return;
                    }
                    final StdFileManager fileManager = StdFileManager.get();
                    File fitFolder = fileManager.getFitFolder();
                    if (fitFolder == null) {
                        L.e("onReceive FS ERROR");
                        return;
                    }
                    String appToken = StdDeviceIdManager.get().getAppToken();
                    final StdFitFile file = StdFitFile.queryFirst(fitFolder, appToken, woId);
                    if (file == null) {
                        L.e("onReceive FIT not found", appToken, woId);
                        return;
                    }
                    StdWorkoutFit.decodeAsync(file, new StdWorkoutFit.DecodeListener() {
                        @Override
                        public void onDecodeComplete(@Nullable final StdWorkoutFit stdWorkoutFit) {
                            if (stdWorkoutFit != null) {
                                L.i("onReceive onDecodeComplete OK", stdWorkoutFit);
                                TimeInstant startTime = stdWorkoutFit.getStartTime();
                                int workoutId = stdWorkoutFit.getWorkoutId();
                                // The folder name is the start time formatted as yyyyMMdd_HHmmss_
                                // followed by the workout id, so workout 12 gets a name ending in
                                // "_12".
                                String folderName = startTime.format("yyyyMMdd_HHmmss_") + workoutId;
                                final File exportToFolder = fileManager.getPublicTmpFolder(folderName);
                                if (exportToFolder != null) {
                                    // The exporters read the FIT file again: off the main thread
                                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            Exporter.exportAllFormats(stdWorkoutFit, exportToFolder);
                                        }
                                    });
                                } else {
                                    L.e("onReceive onDecodeComplete FS error");
                                }
                            } else {
                                L.e("onReceive onDecodeComplete FAILED");
                            }
                        }
                    });
                }
                break;

            // SAVE writes the datastore to tmp/ShareSiteDataStore.json in external storage, and
            // only in debug builds. Nothing is written when that file cannot be resolved.
            case SAVE:
                if (!AppEnv.isDebug(getContext())) {
                    L.e("onReceive SAVE ignored");
                    break;
                }
                File saveTo = FileHelper.getExternalStorageFile("tmp", "ShareSiteDataStore.json");
                if (saveTo != null) {
                    mDataStore.exportToFile(saveTo);
                }
                break;

            // LOAD reads the same file that SAVE writes, also only in debug builds.
            case LOAD:
                if (!AppEnv.isDebug(getContext())) {
                    L.e("onReceive LOAD ignored");
                    break;
                }
                File loadFrom = FileHelper.getExternalStorageFile("tmp", "ShareSiteDataStore.json");
                if (loadFrom != null) {
                    mDataStore.importFromFile(loadFrom);
                }
                break;

                // Logs each site's authorization, then the live queue, then the persisted queue.
                case LIST:
                    L.w("======== SITES =========");
                    for (ShareSiteType site : ShareSiteType.VALUES) {
                        if (mDataStore.isAuthorized(site)) {
                            L.w(site, "AUTH");
                        } else {
                            L.w(site, "NOT_AUTH");
                        }
                    }
                    L.w("==================================");

                    L.w("======== LIVE =========");
                    // Iteration holds the queue lock, since add and the finish path change the map
                    // under it.
                    synchronized (mUploadQueue.ML) {
                        for (UploadQueueItem uploadQueueItem : mUploadQueue.ML.liveQueue.values()) {
                            L.w(uploadQueueItem);
                        }
                    }

                    L.w("======== PREFS =========");
                    // Persisted entries are rebuilt with fromJson only to log them. Entries that
                    // fail to parse are logged as FAILED.
                    Set<? extends Map.Entry<String, ?>> entrySet = mUploadQueue.persistentQueue.getPrefs().getAll().entrySet();
                    for (Map.Entry<String, ?> entry : entrySet) {
                        final Object value = entry.getValue();
                        if (value instanceof String) {
                            try {
                                JSONObject jo = new JSONObject((String) value);
                                UploadQueueItem item = fromJson(jo);
                                L.w(item);
                            } catch (JSONException ex) {
                                L.e("FAILED", value);
                            }
                        }
                    }
                    L.w("=================");
                    break;

                case RETRY:
                    // Reload is allowed only when the live queue is empty; otherwise the request
                    // is logged and ignored.
                    if (mUploadQueue.isEmpty()) {
                        mUploadQueue.populateFromPrefs();
                        checkStartNextUpload();
                    } else {
                        L.e("onReceive cannot RETRY now, upload in progress");
                    }
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(RETRY);
            filter.addAction(LIST);
            filter.addAction(UPLOAD);
            filter.addAction(UPLOAD_LAST);
            filter.addAction(SAVE);
            filter.addAction(LOAD);
            filter.addAction(EXPORT);
            filter.addAction(AUTH);
        }
    };

    @NonNull
    private final NetworkIntentListener mNetworkIntentListener = new NetworkIntentListener() {
        @Override
        protected void onNetworkConnected() {
            L.i("<< NetworkIntentListener onNetworkConnected");
            // Restores items kept after NO_NETWORK failures, then tries to start one. If an upload
            // is already running, the start call just returns.
            mUploadQueue.populateFromPrefs();
            checkStartNextUpload();
        }
    };

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId,
                                      @NonNull StdSessionManager.Event event,
                                      @Nullable String intentTag) {
            // Only STOP events are handled; every other event is ignored.
            switch (event) {
                case STOP:
                    L.d("<< StdSessionManager onSessionEvent", stdWorkoutId, event);
                    onWorkoutStopped(stdWorkoutId);
                    break;
            }
        }
    };

    /**
     * Rejects sites that are not upload providers, and rejects pairs already in the live queue,
     * returning false for both.
     */
    private boolean registerUpload_StdFitFileToShareSite(@NonNull StdFitFile stdFitFile,
                                                         @NonNull ShareSite site,
                                                         boolean skipDuplicateCheck) {
        L.i("registerUpload_StdFitFileToShareSite",
               site,
               stdFitFile,
               "skipDuplicateCheck=" + skipDuplicateCheck);

        ShareSiteType shareSiteType = site.getShareSiteType();
        if (!shareSiteType.isUploadProvider()) {
            L.e("registerUpload_StdFitFileToShareSite", shareSiteType, "upload not supported");
            return false;
        }

        StdWorkoutId stdWorkoutId = stdFitFile.getStdWorkoutId();
        // This check covers the live queue only, so a workout waiting in prefs after NO_NETWORK
        // can be queued again. Its persisted entry is then overwritten under the same key.
        if (isQueued(stdWorkoutId, shareSiteType)) {
            L.w("registerUpload_StdFitFileToShareSite already queued", shareSiteType, stdWorkoutId);
            return false;
        }

        // A FIT-capable site gets a persistable item holding the file. Other sites get the workout
        // decoded synchronously on the calling thread.
        if (site instanceof ShareSiteFit) {
            L.i("registerUpload_StdFitFileToShareSite",
                   site,
                   "supports direct FIT upload");
            ShareSiteFit siteFit = (ShareSiteFit) site;
            mUploadQueue.add(new UploadQueueItemFit(stdFitFile, siteFit, skipDuplicateCheck));

        } else {
            L.i("registerUpload_StdFitFileToShareSite",
                   site,
                   "doesn't supports direct FIT upload, converting to StdWorkout");
            // If decoding fails, nothing is queued for this site.
            StdWorkout stdWorkout = StdWorkoutFit.decodeSyncUseDb(stdFitFile);
            if (stdWorkout == null) {
                L.e("registerUpload decodeSyncUseDb FAILED");
                return false;
            }
            mUploadQueue.add(new UploadQueueItemStdWorkout(stdWorkout, site, skipDuplicateCheck));
        }

        // Tries to start at once; if another upload is running, the call returns and the item
        // waits.
        checkStartNextUpload();
        return true;
    }

    @NonNull
    private UploadQueueItem fromJson(@NonNull JSONObject jo) throws JSONException {
        // A missing "class" field throws as well, and the reload logs it and skips the entry.
        String className = jo.getString("class");

        if (className.equals("UploadQueueItemFit")) {
            return new UploadQueueItemFit(jo);
        }

        throw new JSONException("Invalid class " + className);
    }

    private void onUploadFinished(@NonNull StdWorkoutId stdWorkoutId,
                                  @NonNull ShareSiteType site,
                                  @Nullable String siteWorkoutId,
                                  @Nullable ShareSiteUploadError error) {
        L.i("onUploadFinished", stdWorkoutId, site, error);

        // The result is appended to the recent list before the keyed map is updated under ML.
        final ShareSiteUploadResult result = new ShareSiteUploadResult(site, error);
        mRecentResults.add(result);
        final boolean succeeded;

        synchronized (ML) {
            ML.results.put(toKey(site, stdWorkoutId), result);

            succeeded = (error == null);
        }

        // This must run before checkStartNextUpload. It clears currentItem, and without that the
        // next check would see a running item and start nothing.
        mUploadQueue.onUploadFinished(siteWorkoutId, error);

        if (succeeded) {
            Listener.notifyUploadSuccess(getContext(), stdWorkoutId, site, siteWorkoutId);
        } else {
            Listener.notifyUploadFailed(getContext(), site, stdWorkoutId, error);
        }

        checkStartNextUpload();
    }

    @NonNull
    private static String toKey(@NonNull ShareSiteType site, @NonNull StdWorkoutId stdWorkoutId) {
        // Example: app token "abc", workout number 7 and site code 3 give "abc-7-3".
        return toKey_Part1(stdWorkoutId) + "-" + site.getCode();
    }

    @NonNull
    private static String toKey_Part1(@NonNull StdWorkoutId stdWorkoutId) {
        // Ends without a dash; removeQueueItem appends one to build a prefix that cannot match
        // longer workout numbers.
        return stdWorkoutId.getAppToken() + "-" + stdWorkoutId.getWorkoutNum();
    }

    @NonNull
    public static synchronized ShareSiteUploadManager get() {
        // Created lazily from the StdApp registry. Because the method is static synchronized,
        // concurrent callers all get the same reference.
        if (sInstance == null) {
            sInstance = StdApp.getManager(ShareSiteUploadManager.class);
        }
        return sInstance;
    }

    //*********************************************************************************************
    // ShareSiteUploadManager.Listener
    //*********************************************************************************************

    public static class Listener extends LocalIntentListener {

        /**
         * The action names below are shared by the static notify methods, which send local
         * broadcasts, and by onReceive. onReceive decodes the extras and calls the protected hooks
         * a subclass overrides.
         */
        private static final String PREFIX = "ShareSiteUploadManager.";

        private static final String UPLOAD_PROGRESS = PREFIX + "UPLOAD_PROGRESS";

        private static final String UPLOAD_QUEUED = PREFIX + "UPLOAD_QUEUED";

        private static final String UPLOAD_SUCCESS = PREFIX + "UPLOAD_SUCCESS";

        private static final String UPLOAD_FAILED = PREFIX + "UPLOAD_FAILED";

        @NonNull
        private static Intent createIntent(@NonNull String action,
                                           @NonNull StdWorkoutId stdWorkoutId,
                                           @NonNull ShareSiteType site) {
            Intent intent = new Intent(action);
            // The site type travels as a Serializable extra and is read back with
            // getSerializableExtra. The workout id is written with populateIntent and read with
            // fromIntent under the same name.
            intent.putExtra("shareSiteType", site);
            stdWorkoutId.populateIntent(intent, "stdWorkoutId");
            return intent;
        }

        private static void notifyUploadFailed(@NonNull Context ctx,
                                               @NonNull ShareSiteType site,
                                               @NonNull StdWorkoutId stdWorkoutId,
                                               @NonNull ShareSiteUploadError uploadError) {
            Intent intent = createIntent(UPLOAD_FAILED, stdWorkoutId, site);
            // Only the error type is sent; the error's message does not reach receivers.
            intent.putExtra("errType", uploadError.getType());
            sendLocalBroadcast(ctx, intent);
        }

        private static void notifyUploadProgress(@NonNull Context ctx,
                                                 @NonNull ShareSiteType site,
                                                 @NonNull StdWorkoutId stdWorkoutId,
                                                 int percent) {
            Intent intent = createIntent(UPLOAD_PROGRESS, stdWorkoutId, site);
            intent.putExtra("percent", percent);
            sendLocalBroadcast(ctx, intent);
        }

        private static void notifyUploadQueued(@NonNull Context ctx,
                                               @NonNull StdWorkoutId stdWorkoutId,
                                               @NonNull ShareSiteType site) {
            Intent intent = createIntent(UPLOAD_QUEUED, stdWorkoutId, site);
            sendLocalBroadcast(ctx, intent);
        }

        private static void notifyUploadSuccess(@NonNull Context ctx,
                                                @NonNull StdWorkoutId stdWorkoutId,
                                                @NonNull ShareSiteType site,
                                                @Nullable String siteWorkoutId) {
            Intent intent = createIntent(UPLOAD_SUCCESS, stdWorkoutId, site);
            // The id is left out when null, so receivers get null from getStringExtra.
            if (siteWorkoutId != null) {
                intent.putExtra("siteWorkoutId", siteWorkoutId);
            }
            sendLocalBroadcast(ctx, intent);
        }

        /**
         * Default no-op. The hooks below are called only from onReceive, after the workout id and
         * site have been validated.
         */
        @SuppressWarnings({"UnusedParameters"})
        protected void onUploadQueued(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType site) {
            // Interested parties can update their UI to show the upload has been queued
        }

        @SuppressWarnings({"UnusedParameters"})
        protected void onUploadSuccess(@NonNull StdWorkoutId stdWorkoutId,
                                       @NonNull ShareSiteType site,
                                       @Nullable String siteWorkoutId) {
            // Interested parties can update their UI to show the upload is complete
        }

        @SuppressWarnings({"UnusedParameters"})
        protected void onUploadFailed(@NonNull StdWorkoutId stdWorkoutId,
                                      @NonNull ShareSiteType site,
                                      @NonNull ShareSite.UploadErrorType errType) {
            // Interested parties can inspect the errType and update the UI with a textual description
            // of why the upload failed
        }

        @SuppressWarnings({"UnusedParameters"})
        protected void onUploadPercent(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType site, int percent) {
            // Interested parties can update their UI to show the percent complete
        }

        /**
         * Final so subclasses cannot change which actions reach onReceive.
         */
        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(UPLOAD_SUCCESS);
            filter.addAction(UPLOAD_FAILED);
            filter.addAction(UPLOAD_PROGRESS);
            filter.addAction(UPLOAD_QUEUED);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // Both values are required for every action; if either is missing, the broadcast is
            // logged and dropped.
            final StdWorkoutId stdWorkoutId = StdWorkoutId.fromIntent(intent, "stdWorkoutId");
            final ShareSiteType site = (ShareSiteType) intent.getSerializableExtra("shareSiteType");

            if (stdWorkoutId == null || site == null) {
                L.e("onReceive bad args", stdWorkoutId, site);
                return;
            }

            switch (action) {

                case UPLOAD_FAILED:
                    final ShareSite.UploadErrorType errType = (ShareSite.UploadErrorType) intent.getSerializableExtra(
                            "errType");
                    // A failure broadcast without an error type is dropped before any hook runs.
                    if (errType == null) {
                        L.e("onReceive errType null");
                        return;
                    }
                    onUploadFailed(stdWorkoutId, site, errType);
                    break;

                case UPLOAD_PROGRESS:
                    // A missing percent is passed to the hook as -1.
                    int percent = intent.getIntExtra("percent", -1);
                    onUploadPercent(stdWorkoutId, site, percent);
                    break;

                case UPLOAD_QUEUED:
                    onUploadQueued(stdWorkoutId, site);
                    break;

                case UPLOAD_SUCCESS:
                    String siteWorkoutId = intent.getStringExtra("siteWorkoutId");
                    onUploadSuccess(stdWorkoutId, site, siteWorkoutId);
                    break;

            }
        }
    }

}
