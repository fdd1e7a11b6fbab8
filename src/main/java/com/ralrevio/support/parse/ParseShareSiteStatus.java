/*
 * Keeps one Parse record of class ShareSiteStatusV2 per user, workout start time and share site,
 * holding the upload state and the site's workout id. Instances wrap a ParseObject: query finds or
 * builds the record for one site, queryAll returns every pinned record for a start time, and save
 * sends changes in the background and pins the object locally once the save succeeds.
 * syncLocalDataStore pulls the user's records changed since the last sync and pins them, so
 * local-datastore queries also see changes made on the server. Site types are stored as string
 * keys through getKey and read back through fromKey.
 */
package com.ralrevio.support.parse;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadState;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ParseShareSiteStatus {

    private static final Logger L = new Logger("ParseShareSiteStatus");

    /**
     * Parse class name used by every query here and by the records that query creates.
     */
    private static final String PARSE_CLASS = "ShareSiteStatusV2";
    @NonNull
    private static final String COL_USER_ID = "user_id";
    /**
     * updatedAt and createdAt are Parse's built-in timestamp columns; query and queryAll order on
     * them, and syncLocalDataStore filters on updatedAt.
     */
    private static final String COL_UPDATED_AT = "updatedAt";
    private static final String COL_CREATED_AT = "createdAt";
    private static final String COL_STATE = "state";
    private static final String COL_SITE = "site";
    private static final String COL_SITE_WORKOUT_ID = "site_workout_id";
    /**
     * Holds the workout start as a Date, so a record matches a workout only when this column
     * equals TimeInstant.asDate() exactly.
     */
    private static final String COL_START_TIME = "starttime";

    /**
     * Receives null when there is no current cloud id or the find fails; otherwise it receives
     * every record found, possibly none.
     */
    public interface QueryAllCallback {
        public void onComplete(@Nullable Collection<ParseShareSiteStatus> result);
    }

    /**
     * Receives null when there is no cloud id or the find fails; otherwise it receives a non-null
     * status, built fresh if none was stored.
     */
    public interface QueryCallback {
        public void onComplete(@Nullable ParseShareSiteStatus result);
    }

    /**
     * Every getter and setter reads or writes this object directly; changes reach the server only
     * through save.
     */
    @NonNull
    private final ParseObject mParseObject;

    // /////////////////////////////////////////////////////////////////////////
    // Object related
    // /////////////////////////////////////////////////////////////////////////

    private ParseShareSiteStatus(@NonNull ParseObject parseObject) {
        mParseObject = parseObject;
    }

    @Nullable
    public ShareSiteType getShareSiteType() {
        // Returns null when the site column is missing or holds a key that matches no
        // ShareSiteType.
        return fromKey(mParseObject.getString(COL_SITE));
    }

    @Nullable
    public String getSiteWorkoutId() {
        return mParseObject.getString(COL_SITE_WORKOUT_ID);
    }

    public void setSiteWorkoutId(@NonNull String workoutId) {
        L.i("setSiteWorkoutId", workoutId);
        mParseObject.put(COL_SITE_WORKOUT_ID, workoutId);
    }

    @Nullable
    public ShareSiteUploadState getUploadState() {
        return ShareSiteUploadState.fromKey(mParseObject.getString(COL_STATE));
    }

    public void setUploadState(@NonNull ShareSiteUploadState shareSiteUploadState) {
        L.i("setUploadState", shareSiteUploadState);
        mParseObject.put(COL_STATE, shareSiteUploadState.getKey());
    }

    /**
     * Sends the object through ParseSaver, which resolves the backend host first. On success the
     * object is pinned, so later local-datastore lookups in query and queryAll return it with its
     * new state. A failed save is only logged, and nothing is pinned or retried here.
     */
    public void save() {
        L.i("send calling ParsObject.saveInBackground()");
        ParseSaver.saveInBackground(mParseObject, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    L.i("send ParsObject.saveInBackground() OK");
                    mParseObject.pinInBackground();
                } else {
                    L.i("send ParsObject.saveInBackground() FAILED", e);
                }
            }
        });
    }

    @Override
    public String toString() {
        // Either part can print as null, for example ParseShareSiteStatus [STRAVA null] when the
        // state key is not recognised.
        return "ParseShareSiteStatus [" + getShareSiteType() + " " + getUploadState() + "]";
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Query related
    // ////////////////////////////////////////////////////////////////////////////////////////////

    public static void query(@NonNull Context context, @NonNull final ShareSiteType shareSiteType,
            @NonNull final TimeInstant workoutStartTime, @NonNull final QueryCallback queryCallback,
            final boolean useLocalDataStore) {
        // Looks up the record for one site and start time, on the server or in the local datastore
        // depending on useLocalDataStore. The callback normally fires asynchronously, but without
        // a cloud id it fires before this method returns.
        L.i("query", shareSiteType, workoutStartTime);

        final CloudId cloudId = CloudId.getCurrent(context);
        if (cloudId == null) {
            L.e("query no cloudId");
            queryCallback.onComplete(null);
            return;
        }

        ParseQuery<ParseObject> parseQuery = createQuery(cloudId, useLocalDataStore);
        
        final String shareSiteTypeKey = getKey(shareSiteType);
        final Date startTime = workoutStartTime.asDate();

        parseQuery.whereEqualTo(COL_START_TIME, startTime);
        parseQuery.whereEqualTo(COL_SITE, shareSiteTypeKey);
        // Newest updatedAt comes first and createdAt breaks ties, so when several records match,
        // the first one is the most recently changed.
        parseQuery.orderByDescending(COL_UPDATED_AT);
        parseQuery.addDescendingOrder(COL_CREATED_AT);

        L.i("query calling ParseQuery.findInBackground()");
        parseQuery.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> results, ParseException e) {
                if ((e != null) || (results == null)) {
                    L.e("query ParseQuery.findInBackground() FAILED", e);
                    queryCallback.onComplete(null);
                    return;
                }

                final int rsize = results.size();

                if (rsize == 0) {
                    L.i("query ParseQuery.findInBackground() OK no records useLocalDataStore=", useLocalDataStore);

                    // An empty local lookup only means nothing is pinned yet, so the state is
                    // UNKNOWN; an empty server lookup means no upload was ever recorded, so the
                    // state is NOT_UPLOADED.
                    final ShareSiteUploadState uploadState = useLocalDataStore ?
                            ShareSiteUploadState.UNKNOWN : ShareSiteUploadState.NOT_UPLOADED;

                    final String uploadStateKey = uploadState.getKey();

                    // The new record is not saved here. It reaches the server only if the caller
                    // calls save, and it has no site workout id until setSiteWorkoutId is called.
                    final ParseObject parseObject = new ParseObject(PARSE_CLASS);
                    parseObject.put(COL_USER_ID, cloudId.getUserId());
                    parseObject.put(COL_STATE, uploadStateKey);
                    parseObject.put(COL_START_TIME, startTime);
                    parseObject.put(COL_SITE, shareSiteTypeKey);

                    ParseShareSiteStatus result = new ParseShareSiteStatus(parseObject);
                    L.i("query creating", result);
                    queryCallback.onComplete(result);
                    return;
                }

                else if (rsize == 1) {
                    L.i("query ParseQuery.findInBackground() OK 1 record");
                    ParseObject parseObject = results.get(0);
                    ParseShareSiteStatus result = new ParseShareSiteStatus(parseObject);
                    queryCallback.onComplete(result);
                    return;
                }

                else {
                    // Duplicates are tolerated: with three matches, results.get(0) is the one
                    // updated last under the ordering above, and the other two are ignored.
                    L.e("query ParseQuery.findInBackground() OK", rsize, "records, using first");
                    ParseObject parseObject = results.get(0);
                    ParseShareSiteStatus result = new ParseShareSiteStatus(parseObject);
                    queryCallback.onComplete(result);
                    return;
                }
            }
        });
    }

    public static void queryAll(@NonNull Context context, @NonNull TimeInstant workoutStartTime,
            @NonNull final QueryAllCallback queryAllCallback) {
        // Always reads the local datastore, so it returns only records pinned by save or
        // syncLocalDataStore, for every site at this start time.
        L.i("queryAll", workoutStartTime);

        final CloudId cloudId = CloudId.getCurrent(context);
        if (cloudId == null) {
            L.e("query no cloudId");
            queryAllCallback.onComplete(null);
            return;
        }

        ParseQuery<ParseObject> parseQuery = createQuery(cloudId, true);
        
        final Date startTime = workoutStartTime.asDate();

        parseQuery.whereEqualTo(COL_START_TIME, startTime);
        parseQuery.orderByDescending(COL_UPDATED_AT);
        parseQuery.addDescendingOrder(COL_CREATED_AT);

        L.i("queryAll calling ParseQuery.findInBackground()");
        parseQuery.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> results, ParseException e) {
                if ((e != null) || (results == null)) {
                    L.e("queryAll ParseQuery.findInBackground() FAILED", e);
                    queryAllCallback.onComplete(null);
                    return;
                }

                L.i("queryAll ParseQuery.findInBackground() OK", results.size(), "results");
                
                // Results are wrapped in the order received, which keeps the newest-updated-first
                // ordering.
                Array<ParseShareSiteStatus> allResults = new Array<>();

                for (ParseObject parseQueryResult : results) {
                    
                    ParseShareSiteStatus result = new ParseShareSiteStatus(parseQueryResult);

                    allResults.add(result);
                }

                queryAllCallback.onComplete(allResults);
            }
        });
    }
    
    /**
     * Returns false only when no network is available; true means a fetch was started, not that it
     * succeeded.
     */
    public static boolean syncLocalDataStore(@NonNull final Context context, @NonNull final CloudId cloudId) {
        if (!NetworkChecker.isNetworkAvailable(context)) {
            L.i("syncLocalDataStore no network");
            return false;
        }
        
        final int userId = cloudId.getUserId();
        
        final Prefs prefs = new Prefs(context, "ParseShareSiteStatus");
        // The sync mark is kept per user id, so each account resumes from its own last sync.
        final String key = "lastSyncTimeMs-" + userId;
        
        final long lastSyncTimeMs = prefs.getLong(key, 0);
        
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(PARSE_CLASS);
        
        parseQuery.whereEqualTo(COL_USER_ID, userId);
        
        // A stored 0, the default, means the user was never synced, and the first run fetches all
        // of that user's records.
        if (lastSyncTimeMs > 0) {
            parseQuery.whereGreaterThan(COL_UPDATED_AT, TimeInstant.fromMs(lastSyncTimeMs).asDate());
        }
        // Ascending order makes the last record the newest one, and the mark stored below relies
        // on that.
        parseQuery.orderByAscending(COL_UPDATED_AT);
        
        L.i(">> ParseQuery findInBackground in syncLocalDataStore since lastSyncTimeMs", lastSyncTimeMs);
        
        parseQuery.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> records, ParseException e) {
                final boolean ok = (e == null) && (records != null);
                
                if (!ok) {
                    // A failed fetch returns without touching the mark, so the next call asks for
                    // the same range again.
                    L.e("<< ParseQuery findInBackground done in syncLocalDataStore FAILED", ParseUtils.toString(e));
                    return;
                }
                
                L.i("<< ParseQuery findInBackground done in syncLocalDataStore OK", records.size());
                
                for (ParseObject parseObject : records) {
                   // Pins run in the background, and nothing here waits for them.
                   parseObject.pinInBackground();
                }

                if (!records.isEmpty()) {
                    // The newest updatedAt received is recorded before the pins finish and whether
                    // or not they succeed. Example: a value of 1000 makes the next query fetch only
                    // records with updatedAt after that instant.
                    prefs.putLong(key, records.get(records.size() - 1).getUpdatedAt().getTime());
                    // Fetches again from the new mark. The cycle repeats until a batch comes back
                    // empty, a fetch fails or the network is unavailable.
                    syncLocalDataStore(context, cloudId);
                }
            }
        });
        
        return true;
    }
    
    @NonNull
    private static ParseQuery<ParseObject> createQuery(@NonNull CloudId cloudId, boolean useLocalDataStore) {
        // Filters to the given user; with useLocalDataStore set, the query reads pinned objects
        // instead of the server.
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(PARSE_CLASS);
        
        parseQuery.whereEqualTo(COL_USER_ID, cloudId.getUserId());

        if (useLocalDataStore) {
            parseQuery.fromLocalDatastore();
        }
        
        return parseQuery;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // ShareSiteType related
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private static ShareSiteType fromKey(@Nullable String shareSiteTypeKey) {
        // Compares the stored string with each type's key in turn, so a null or unknown key falls
        // through to the logged null return.
        for (ShareSiteType shareSiteType : ShareSiteType.VALUES) {
            if (getKey(shareSiteType).equals(shareSiteTypeKey)) {
                return shareSiteType;
            }
        }
        L.e("fromKey unrecognized key", shareSiteTypeKey);
        return null;
    }

    @NonNull
    private static String getKey(@NonNull ShareSiteType shareSiteType) {
        // These keys are what the site column stores. Most equal the constant's name, but
        // MAPMYFITNESS2 is stored as MAPMYFITNESS, and fromKey maps that string back to
        // MAPMYFITNESS2.
        switch (shareSiteType) {
        case WAHOOCLOUD:
            return "WAHOOCLOUD";
        case TWOPEAK:
            return "TWOPEAK";
        case CYCLINGANALYTICS:
            return "CYCLINGANALYTICS";
        case STRAVA:
            return "STRAVA";
        case TWITTER:
            return "TWITTER";
        case DROPBOX:
            return "DROPBOX";
        case RUNKEEPER:
            return "RUNKEEPER";
        case TRAININGPEAKS2:
            return "TRAININGPEAKS2";
        case MAPMYFITNESS2:
            return "MAPMYFITNESS";
        case MYFITNESSPAL:
            return "MYFITNESSPAL";
        case WEB4TRAINER:
            return "WEB4TRAINER";
        case NIKEFUEL:
            return "NIKEFUEL";
        case BESTBIKESPLIT:
            return "BESTBIKESPLIT";
        case POWERTRAXX:
            return "POWERTRAXX";
        case TODAYSPLAN:
            return "TODAYSPLAN";
        case GOOGLEFIT:
            return "GOOGLEFIT";
        case RIDEWITHGPS:
            return "RIDEWITHGPS";
        case SPORTTRACKS:
            return "SPORTTRACKS";
        case KOMOOT:
            return "KOMOOT";
        case MAGELLANACTIVE:
            return "MAGELLANACTIVE";
        case TODAYSPLANSKY:
            return "TODAYSPLANSKY";
        default:
            // A type with no case here passes its name to Hockey.assert_ and gets an empty key.
            Hockey.assert_(shareSiteType.name());
            return "";
        }
    }
}
