/*
 * Maps one row of the Segment table, holding a segment's provider identity, start and end points,
 * start geohash, PR and KOM times and sync time. Rows are filled from provider data by populate,
 * saved by commit, which then broadcasts a local COMMIT intent carrying the segment id to Listener
 * instances, and turned into StdSegment objects by createStdSegment. Static queries find rows by
 * id, by geohash prefix, by covering area, or by provider and sync time. Getters turn missing
 * strings and bad values into defaults, asserting where a value was expected.
 */
package com.ralrevio.support.segments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.support.database.StdDao;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.gps.GeoHashHelper;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.share.StravaLiveSegment;
import com.ralrevio.support.share.StravaSegment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * DAO for a segment, with corresponding ORM table annotations.
 */
@DatabaseTable(tableName = "Segment")
public class StdSegmentDao extends StdDao {

    /**
     * Receives the full segment list from the asynchronous queryAll, delivered from the task's
     * onPostExecute.
     */
    public static interface QueryAllCallback {
        public void onComplete(@NonNull List<StdSegmentDao> result);
    }

    /**
     * Local broadcast receiver for saved segments; override onCommit to act on them.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.segments.StdSegmentDao.";

        /**
         * Action of the broadcast sent after each successful commit.
         */
        private static final String COMMIT = PREFIX + "COMMIT";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(COMMIT);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent data) {
            // Intents whose segment id cannot be read from the extras are dropped without calling
            // onCommit.
            if (action.equals(COMMIT)) {
                final StdSegmentId id = StdSegmentId.fromIntent(data);
                if (id != null)
                    onCommit(id);
            }
        }

        /**
         * Empty by default, so a listener does nothing until a subclass overrides this.
         */
        protected void onCommit(@NonNull StdSegmentId id) {
            
        }

        //////////////////////////////////////////////////////////////////
        //////////////      helpers to send intents         /////////////
        //////////////////////////////////////////////////////////////////

        private static void notifyCommit(@NonNull Context context, @NonNull StdSegmentId id) {
            // The id is written into the intent extras so StdSegmentId.fromIntent can read it back
            // in onReceive.
            final Intent data = new Intent(COMMIT);
            id.populateIntent(data);
            sendLocalBroadcast(context, data);
        }

    }

    @NonNull
    private static final Logger L = new Logger("StdSegmentDao");

    /**
     * These column names are used both by the field annotations and by the static queries, so
     * renaming one changes the schema and the filters together.
     */
    @NonNull
    private static final String SEGMENT_PROVIDER = "provider";

    @NonNull
    private static final String SEGMENT_PROVIDER_ID = "uid";

    @NonNull
    private static final String SEGMENT_GEOHASH = "geoHash";

    @NonNull
    private static final String SEGMENT_SYNCTIME = "syncTimeMs";

    @DatabaseField(columnName = SEGMENT_PROVIDER)
    protected String mProviderKey;

    @DatabaseField(columnName = SEGMENT_PROVIDER_ID)
    protected String mProviderSegmentId;

    /**
     * Geohash of the start point, set in populate; the prefix queries match against this column.
     */
    @DatabaseField(columnName = SEGMENT_GEOHASH)
    protected String mStartGeoHash;

    @DatabaseField(columnName = "startLat")
    protected double mStartLatDeg;

    @DatabaseField(columnName = "startLng")
    protected double mStartLonDeg;

    @DatabaseField(columnName = "endLat")
    protected double mEndLatDeg;

    @DatabaseField(columnName = "endLng")
    protected double mEndLonDeg;

    /**
     * Holds -1 when populate got no climb category from the provider.
     */
    @DatabaseField(columnName = "climbCat")
    protected int mClimbCategory;

    @DatabaseField(columnName = "city")
    protected String mCity;

    @DatabaseField(columnName = "state")
    private String mState;

    @DatabaseField(columnName = "country")
    private String mCountry;

    @DatabaseField(columnName = "name")
    protected String mName;

    @DatabaseField(columnName = "distance")
    protected double mDistanceM;

    @DatabaseField(columnName = "averageGrade")
    protected double mGradeAvgPercent;

    @DatabaseField(columnName = "maximumGrade")
    protected double mGradeMaxPercent;

    @DatabaseField(columnName = "elevationHigh")
    protected double mElevationMaxM;

    @DatabaseField(columnName = "elevationLow")
    protected double mElevationMinM;

    @DatabaseField(columnName = "leaderName")
    protected String mKomAthleteName;

    /**
     * KOM time in seconds; getEffortTimeSec reports zero or negative values as 0, meaning no KOM
     * time.
     */
    @DatabaseField(columnName = "leaderTime")
    protected int mKomEffortTimeSec;

    @DatabaseField(columnName = "leaderId")
    protected int mKomAthleteId;

    @DatabaseField(columnName = "komEffortIdStr")
    protected String mKomEffortId;

    @DatabaseField(columnName = "prTime")
    protected int mPrEffortTimeSec;

    @DatabaseField(columnName = "prEffortIdStr")
    protected String mPrEffortId;

    @DatabaseField(columnName = "prEffortelapsedTime")
    protected int mPrEffortElapsedTimeSec;

    @DatabaseField(columnName = "prEffortDistance")
    protected double mPrEffortDistanceM;

    @DatabaseField(columnName = "prEffortStartDate")
    protected String mPrEffortStartDate;

    @DatabaseField(columnName = "prEffortStartDateLocal")
    protected String mPrEffortStartDateLocal;

    @DatabaseField(columnName = "isKOM")
    protected boolean mPrEffortIsKom;

    /**
     * populate resets this to 0 on every sync.
     */
    @DatabaseField(columnName = "goal")
    protected int mGoalEffortTimeSec;

    /**
     * Kept as text and parsed on demand by getStarredDate.
     */
    @DatabaseField(columnName = "starredDate")
    protected String mStarredDate;

    @DatabaseField(columnName = "polyLine")
    protected String mPolyLine;

    /**
     * Set to the current time by populate; the sync-time query filters on it.
     */
    @DatabaseField(columnName = SEGMENT_SYNCTIME)
    protected long mSyncTimeMs;

    /**
     * One parser is shared by all instances; SimpleDateFormat is not thread-safe, so each use is
     * synchronized on it.
     */
    @NonNull
    private static final DateFormat ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", 
            Locale.US);

    /**
     * Default constructor called by ormlite.
     */
    public StdSegmentDao() {
    }

    /**
     * Sets only the provider key and provider id; every other field keeps its default until
     * populate runs.
     */
    public StdSegmentDao(@NonNull StdSegmentId id) {
        mProviderKey = id.getProviderType().getKey();
        mProviderSegmentId = id.getProviderId();
    }

    public void commit(@NonNull StdDatabase db) {
        L.i("commit");
        // The broadcast goes out only when createOrUpdate reports true, so listeners hear nothing
        // about writes that did not happen.
        final boolean didCommit = db.createOrUpdate(this);
        if (didCommit) {
            Listener.notifyCommit(db.getContext(), getStdSegmentId());
        }
    }

    @Nullable
    public StdSegment createStdSegment() {
        // getProvider never returns null, so the switch always has a value to test; STRAVA is the
        // only provider that yields a segment.
        final StdSegmentProviderType provider = getProvider();
        switch (provider) {
            case STRAVA:
                return new StdSegmentStrava(this);

            default:
                Logger.assert_("Invalid provider " + provider);
                return null;
        }
    }

    public void delete(@NonNull StdDatabase db) {
        L.i("delete");
        db.delete(this);
    }

    /**
     * A missing country comes back as an empty string.
     */
    public String getCountry() {
        return (mCountry != null) ? mCountry : "";
    }

    public double getDistanceM() {
        return mDistanceM;
    }

    public int getEffortTimeSec(@NonNull StdSegmentEffortType type) {
        final int effortTimeSec;
        switch (type) {
            case PR:
                effortTimeSec = mPrEffortTimeSec;
                break;
            case KOM:
                effortTimeSec = mKomEffortTimeSec;
                break;
            default:
                effortTimeSec = 0;
                break;
        }
        // Negative stored times and the LAST type both come out as 0, so callers can treat any
        // positive result as a known time. Example: a stored PR time of -5 returns 0.
        return effortTimeSec > 0 ? effortTimeSec : 0;
    }

    public double getEndLat() {
        return mEndLatDeg;
    }
    
    public double getEndLon() {
        return mEndLonDeg;
    }
    
    @Nullable
    public String getKomEffortId() {
        return mKomEffortId;
    }
    
    @NonNull
    public String getName() {
        return (mName != null) ? mName : "";
    }

    @NonNull
    public String getPolyLine(@NonNull String polyLineDefaultValue) {
        return (mPolyLine != null) ? mPolyLine : polyLineDefaultValue;
    }

    @Nullable
    public String getPrEffortId() {
        return mPrEffortId;
    }

    /**
     * @return the provider_type for this segment.
     */
    @NonNull
    public StdSegmentProviderType getProvider() {
        // A missing or unknown provider key asserts and falls back to STRAVA, so ids built from it
        // always carry a provider.
        if (mProviderKey != null) {
            final StdSegmentProviderType result = StdSegmentProviderType.fromKey(mProviderKey);
            if (result != null) {
                return result;
            }

            Logger.assert_("getProvider bad provider " + mProviderKey);
            return StdSegmentProviderType.STRAVA;
        }

        Logger.assert_("getProvider null provider");
        return StdSegmentProviderType.STRAVA;
    }

    @NonNull
    public String getProviderSegmentId() {
        if (mProviderSegmentId != null) {
            return mProviderSegmentId;
        }

        Logger.assert_("providerSegmentId null segmentId");
        return "";
    }
    
    @NonNull
    public Date getStarredDate() {
        if (mStarredDate != null) {
            try {
                // Each Z is replaced with a numeric offset before parsing with the offset pattern
                // of the shared format.
                final String date = mStarredDate.replace("Z", "+00:00");
                synchronized (ISO8601_FORMAT) {
                    return ISO8601_FORMAT.parse(date);
                }
            }
            catch (ParseException e) {
                // An unparseable or missing date asserts and yields the current time, so callers
                // never receive null.
                Logger.assert_("Invalid starredDate ", mStarredDate, e);
                return new Date();
            }
        }

        Logger.assert_("starredDate null");
        return new Date();
    }

    @NonNull
    public String getStartGeoHash() {
        if (mStartGeoHash != null) {
            return mStartGeoHash;
        }

        Logger.assert_("geoHash null");
        return "";
    }
    
    public double getStartLat() {
        return mStartLatDeg;
    }
    
    public double getStartLon() {
        return mStartLonDeg;
    }

    @NonNull
    public String getState() {
        return (mState != null) ? mState : "";
    }

    @NonNull
    public StdSegmentId getStdSegmentId() {
        // Built anew from the provider key and provider id on each call; a record missing either
        // gets STRAVA or an empty id.
        return new StdSegmentId(getProvider(), getProviderSegmentId());
    }

    public boolean populate(@NonNull StravaSegment stravaSegment, @NonNull StravaLiveSegment stravaLiveSegment) {
        // Each getter takes the value used when Strava has none: the name "Strava Segment", 0 for
        // numbers, -1 for climb category and "" for strings.
        mName = stravaSegment.getName("Strava Segment");
        mDistanceM = stravaSegment.getDistanceM(0d);
        mGradeAvgPercent = stravaSegment.getGradeAvgPercent(0d);
        mGradeMaxPercent = stravaSegment.getGradeMaxPercent(0d);
        mElevationMaxM = stravaSegment.getElevationMaxM(0d);
        mElevationMinM = stravaSegment.getElevationMinM(0d);

        mStartLatDeg = stravaSegment.getStartLatDeg(0d);
        mStartLonDeg = stravaSegment.getStartLonDeg(0d);
        // The geohash is computed from the start point, so prefix and area queries find this
        // segment by where it starts.
        mStartGeoHash = GeoHashHelper.encodeHash(mStartLatDeg, mStartLonDeg);

        mEndLatDeg = stravaSegment.getEndLatDeg(0d);
        mEndLonDeg = stravaSegment.getEndLonDeg(0d);

        mClimbCategory = stravaSegment.getClimbCategory(-1);
        mCity = stravaSegment.getCity();
        mState = stravaSegment.getState();
        mCountry = stravaSegment.getCountry();

        mPrEffortTimeSec = stravaSegment.getPrEffortTimeSec(0);
        mPrEffortId = stravaSegment.getPrEffortId();
        mPrEffortElapsedTimeSec = stravaSegment.getPrEffortElapsedTime(0);
        mPrEffortDistanceM = stravaSegment.getPrEffortDistance(0d);
        mPrEffortStartDate = stravaSegment.getPrEffortStartDate("");
        mPrEffortStartDateLocal = stravaSegment.getPrEffortStartDateLocal("");
        mPrEffortIsKom = stravaSegment.isPrEffortKom();

        mGoalEffortTimeSec = 0;

        mStarredDate = stravaSegment.getStarredDate("");

        mPolyLine = stravaSegment.getMapPolyline("");

        // KOM name and time come from the live segment; every other field comes from the segment
        // description.
        mKomAthleteName = stravaLiveSegment.getKomAthleteName();
        mKomEffortTimeSec = stravaLiveSegment.getKomTimeSec();

        // Marks the record as synced now; populate returns true unconditionally and does not save,
        // so commit must follow.
        mSyncTimeMs = TimeInstant.nowMs();

        return true;
    }

    @Override
    @NonNull
    public String toString() {
        return "StdSegmentDao [" + mName + " " + mProviderSegmentId + "]";
    }

    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////// STATIC QUERIES /////////////////////////
    // ////////////////////////////////////////////////////////////////////

    /**
     * @param db StdDatabase
     * @param id StdSegmentId
     * @return the segment with id, or null
     */
    @Nullable
    public static StdSegmentDao query(@NonNull StdDatabase db, @NonNull StdSegmentId id) {
        // Filters on provider key and provider id together, so a provider id only needs to be
        // unique within its provider.
        return db.queryUnique(
                StdSegmentDao.class, 
                null, 
                new StdDatabase.ColVal(SEGMENT_PROVIDER, id.getProviderType().getKey()),
                new StdDatabase.ColVal(SEGMENT_PROVIDER_ID, id.getProviderId()));
    }

    /**
     * @param db StdDatabase
     * @param prefix geohash prefix
     * @return the segments starting with prefix.
     */
    @NonNull
    public static List<StdSegmentDao> query(@NonNull StdDatabase db, @NonNull String prefix) {
        // LIKE with prefix followed by % matches hashes equal to the prefix or longer ones
        // starting with it.
        return db.query(StdSegmentDao.class, 
                null, 
                new StdDatabase.ColVal(SEGMENT_GEOHASH, prefix + "%", StdDatabase.ColVal.ColValCompareType.like)); // search for exact or prefix
    }

    /**
     * @param db StdDatabase
     * @param lat degrees
     * @param lon degrees
     * @param radiusM in meters.
     * @return the set of segments in the prefix_hashes that cover the lat, lon bounding box.
     */
    @WorkerThread
    @NonNull
    public static List<StdSegmentDao> query(@NonNull StdDatabase db, double lat, double lon, double radiusM) {
        ThreadChecker.assertWorker();

        final List<StdSegmentDao> result = new ArrayList<>();
        
        // Runs one prefix query per covering hash and appends the results in order; a row matched
        // by more than one hash is added once per match.
        for (String hash : GeoHashHelper.hashesToCoverArea(lat, lon, radiusM)) {
            result.addAll(query(db, hash));
        }
        
        return result;
    }

    /**
     * @param db StdDatabase
     * @param providerType provider to filter by, or null for all
     * @param modifiedSince sync time to filter by, or null for all
     * @return a list of segments for providerType, limiting the result set to
     *         those synced before modifiedSince.
     */
    @NonNull
    public static List<StdSegmentDao> query(@NonNull StdDatabase db, 
                                            @Nullable StdSegmentProviderType providerType, 
                                            @Nullable TimeInstant modifiedSince) {
        final StdDatabase.ColVal providerCol = (providerType != null) ? new StdDatabase.ColVal(SEGMENT_PROVIDER, providerType.getKey()) : null;

        // A le comparison against asMs minus 1 keeps sync times strictly before modifiedSince.
        // Example: modifiedSince at 1000 ms keeps rows with syncTimeMs of 999 or less.
        final StdDatabase.ColVal syncTimeCol = (modifiedSince != null) ? new StdDatabase.ColVal(
                SEGMENT_SYNCTIME, 
                Long.valueOf(modifiedSince.asMs() - 1L),
                StdDatabase.ColVal.ColValCompareType.le) : null;

        return db.query(
                StdSegmentDao.class, 
                null, 
                providerCol, 
                syncTimeCol);
    }

    public static void queryAll(@NonNull final QueryAllCallback callback) {
        // Runs on AsyncTask's thread pool, so separate calls may overlap; the callback runs from
        // onPostExecute, on the main thread.
        new AsyncTask<Void, Void, List<StdSegmentDao>>() {
            @NonNull
            @Override
            protected List<StdSegmentDao> doInBackground(Void... params) {
                return StdSegmentDao.queryAll();
            }
            @Override
            protected void onPostExecute(@NonNull List<StdSegmentDao> result) {
                callback.onComplete(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @NonNull
    public static List<StdSegmentDao> queryAll() {
        // Reads from the global database held by StdDatabaseManager rather than a passed-in one.
        return StdDatabaseManager.db().queryAll(StdSegmentDao.class);
    }

    public static long queryCount(@NonNull StdDatabase db) {
        return db.queryCount(StdSegmentDao.class);
    }

    @Nullable
    public static StdSegment queryStdSegment(@NonNull StdDatabase db, @NonNull StdSegmentId id) {
        // Null when no row matches, and also when createStdSegment rejects the row's provider.
        final StdSegmentDao result = query(db, id);
        if (result != null) {
            return result.createStdSegment();
        }
        else {
            return null;
        }
    }
    
}
