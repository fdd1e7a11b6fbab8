/*
 * Implements the segment provider contract for Strava. sync checks authorization and network,
 * refreshes the athlete, checks the subscription and pages through starred segments, storing each
 * usable one as a StdSegmentDao. It then removes Strava records through a query given the time the
 * sync started. Losing authorization or the subscription wipes the local live segment files and
 * records through deleteAllLocal, while a missing network or a failed fetch leaves them in place.
 * Syncing and deleting assert at entry that they run on a worker thread.
 */
package com.ralrevio.support.segments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.share.StravaAthlete;
import com.ralrevio.support.share.StravaClient;
import com.ralrevio.support.share.StravaLiveSegment;
import com.ralrevio.support.share.StravaSegment;

import java.io.File;
import java.util.List;

public class StdSegmentProviderStrava implements StdSegmentProvider {

    @NonNull
    private static final Logger L = new Logger("StdSegmentProviderStrava");

    /**
     * Compared case-insensitively with each segment's activity type; segments of any other type
     * are skipped.
     */
    @NonNull
    private static final String TYPE_RIDE = "Ride";

    @NonNull
    private final Context mContext;

    @NonNull
    private final StravaClient mClient;

    public StdSegmentProviderStrava(@NonNull Context context) {
        this.mContext = context;
        // Created once; it supplies the authorization state and the pages of starred segments.
        this.mClient = new StravaClient(context);
    }

    //  StdSegmentProvider IMPL -----------------------------------------------------------------------------------------

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    @NonNull
    public StdSegmentProviderType getStdSegmentProviderType() {
        return StdSegmentProviderType.STRAVA;
    }

    @Override
    public boolean isAllowed() {
        // Requires authorization first, then reads the athlete stored locally, so the answer
        // depends on the latest athlete fetch; a missing local athlete means not allowed.
        if (!isAuthenticated()) {
            return false;
        }

        StravaAthlete athlete = StravaAthlete.fetchLocal(mContext, null);
        return athlete != null && (athlete.isPremium(false) || athlete.isSummit(false));
    }

    @Override
    public boolean isAuthenticated() {
        return mClient.isAuthorized();
    }

    @Override
    @WorkerThread
    public boolean sync(@NonNull Context context) {
        ThreadChecker.assertWorker();
        // The wall-clock start is kept for the record cleanup at the end; the uptime value only
        // measures duration for logging.
        TimeInstant start = TimeInstant.now();
        long startMs = TimePeriod.upTimeMs();
        L.i("sync");

        if (!isAuthenticated()) {
            L.e("sync not authenticated");
            // Without authorization the local data is wiped before failing.
            deleteAllLocal(context);
            return false;
        }

        // Without network nothing is deleted, so previously downloaded segments stay available.
        if (!NetworkChecker.isNetworkAvailable(mContext)) {
            L.e("sync no network");
            return false;
        }

        L.i("sync fetchSync...");
        // Refreshes the athlete before isAllowed reads the stored copy; a failed fetch is only
        // logged, and isAllowed then works from whatever is stored.
        boolean ok = StravaAthlete.fetchSync(mContext, null, 0L) != null;
        L.ve(ok, "sync fetchSync", ToString.ok(ok));

        if (!isAllowed()) {
            L.e("sync not allowed");
            deleteAllLocal(context);
            return false;
        }

        L.i("sync fetchAllSegmentData...");
        ok = fetchAllSegmentData();

        // On a failed fetch the cleanup is skipped, so no records are removed after a partial
        // sync.
        if (!ok) {
            L.e("sync fetchAllSegmentData FAILED");
            return false;
        }

        L.i("sync fetchAllSegmentData OK");
        // Reached only after a successful fetch, with the start time captured before any download.
        deleteStdSegmentDaos(start);

        L.i("sync took", TimePeriod.upTimeElapsedMs(startMs), "ms");
        return true;
    }

    @Override
    @WorkerThread
    public int deleteAllLocal(@NonNull Context context) {
        ThreadChecker.assertWorker();
        L.i("deleteAllLocal");

        // Deletes the live segment files first, then the database records; the returned count is
        // of records, not files.
        File folder = StravaLiveSegment.getStravaLiveSegmentsFolder();
        if (folder != null) {
            L.i("deleteAllLocal deleting", folder);
            int count = FileHelper.deleteFolder(folder);
            L.i("deleteAllLocal", count, "segments deleted");
        }

        L.i("deleteAllLocal deleting daos");
        return deleteStdSegmentDaos(null);
    }

    //  INTERNAL -----------------------------------------------------------------------------------------

    @WorkerThread
    private boolean fetchAllSegmentData() {
        ThreadChecker.assertWorker();

        final StdDatabase db = StdDatabaseManager.db();

        L.v("fetchAllSegmentData fetch athlete");
        // Fetched again with Long.MAX_VALUE in place of the 0L that sync passes; the outcome is
        // only logged.
        boolean ok = StravaAthlete.fetchSync(mContext, null, Long.MAX_VALUE) != null;
        L.ve(ok, "fetchAllSegmentData fetch athlete", ToString.ok(ok));

        boolean result = true;
        // Pages are numbered from 1 and requested 10 at a time; a page with fewer than 10 entries
        // ends the loop. E.g. 25 starred segments come as 10, 10 and 5, while exactly 20 need a
        // third, empty request.
        boolean morePages = true;
        int segmentDataDownloaded = 0;
        int nextPage = 1;

        while (morePages) {
            L.v("fetchAllSegmentData fetch starred segments...");
            List<StravaSegment> stravaSegmentsList = mClient.fetchStarredSegments(nextPage, 10);

            // A failed page ends the whole fetch with false, although segments from earlier pages
            // are already committed.
            if (stravaSegmentsList == null) {
                L.e("fetchAllSegmentData fetch starred segments FAILED");
                return false;
            }

            L.v("fetchAllSegmentData fetch starred segments OK", stravaSegmentsList.size());

            int segmentsOnPage = stravaSegmentsList.size();
            if (segmentsOnPage < 10) {
                L.i("fetchAllSegmentData", segmentsOnPage, "segments, last");
                morePages = false;
            } else {
                L.i("fetchAllSegmentData", segmentsOnPage, "segments, more");
                ++nextPage;
            }

            for (int i = 0; i < segmentsOnPage; ++i) {
                StravaSegment stravaSegment = stravaSegmentsList.get(i);
                L.i("fetchAllSegmentData processing segment", i, stravaSegment);

                String type = stravaSegment.getActivityTypeStr();
                if (type == null || !type.equalsIgnoreCase(TYPE_RIDE)) {
                    // Only ride segments are supported
                    L.w("fetchAllSegmentData invalid type", type, stravaSegment);
                    continue;
                }

                String segmentId = stravaSegment.getId();

                // A null hazard flag counts as not hazardous.
                Boolean isHazardous = stravaSegment.isHazardous();
                if (isHazardous != null && isHazardous) {
                    // Skip any dangerous segments
                    L.w("fetchAllSegmentData hazardous", stravaSegment);
                    continue;
                }

                StravaLiveSegment liveSegment = StravaLiveSegment.loadOrFetch(mContext,
                        segmentId);
                // Segments skipped for type, hazard or a failed live segment load do not change
                // the result; only a failed populate does.
                if (liveSegment == null) {
                    L.w("fetchAllSegmentData fetch StravaLiveSegment failed", stravaSegment);
                    continue;
                }

                L.v("fetchAllSegmentData fetch KOM effort success");
                // Effort data is decoded before the live segment is handed to populate.
                liveSegment.decodeEffortData();

                StdSegmentId stdSegmentId = stravaSegment.getSegmentId();
                // Reuses the existing record for this segment id, so a repeated sync updates it
                // instead of adding a second one.
                StdSegmentDao segmentDao = StdSegmentDao.query(db, stdSegmentId);

                if (segmentDao != null) {
                    L.v("fetchAllSegmentData StdSegmentDao exists");
                } else {
                    L.v("fetchAllSegmentData StdSegmentDao not found, creating");
                    segmentDao = new StdSegmentDao(stdSegmentId);
                }

                // A failed populate marks the whole fetch as failed but the loop goes on;
                // successful records are committed one at a time.
                if (!segmentDao.populate(stravaSegment, liveSegment)) {
                    L.e("fetchAllSegmentData StdSegmentDao populate FAILED");
                    result = false;
                } else {
                    segmentDao.commit(db);
                    ++segmentDataDownloaded;
                }
            }

        }

        L.i("fetchAllSegmentData download count", segmentDataDownloaded);
        return result;
    }

    /**
     * Deletes each Strava record returned by the query together with its stored live segment;
     * failures of either delete are only logged, and the return value is the number of records
     * found, not the number removed.
     */
    private static int deleteStdSegmentDaos(@Nullable TimeInstant finalBefore) {
        final StdDatabase db = StdDatabaseManager.db();

        List<StdSegmentDao> toDelete = StdSegmentDao.query(db, StdSegmentProviderType.STRAVA, finalBefore);
        L.i("deleteStdSegmentDaos deleting", toDelete.size());

        for (StdSegmentDao segmentDao : toDelete) {
            L.i("deleteStdSegmentDaos deleting", segmentDao);
            boolean ok = StravaLiveSegment.delete(segmentDao.getStdSegmentId().getProviderId());
            L.ie(ok, "deleteStdSegmentDaos StravaStream.deleteStdSegmentDaos", ToString.ok(ok));
            ok = db.delete(segmentDao);
            L.ie(ok, "deleteStdSegmentDaos dao", ToString.ok(ok));
        }

        return toDelete.size();
    }

    @Override
    public String toString() {
        return "StdSegmentProviderStrava []";
    }
}
