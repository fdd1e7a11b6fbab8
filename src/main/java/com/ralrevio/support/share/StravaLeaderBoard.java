/*
 * Wraps one segment's leaderboard JSON for a single gender and loads it through a two-level cache:
 * fetchSync first checks a per-key JSON string in Prefs, whose companion "-updatedAt" long gives
 * its age, and only calls the remote leaderboard endpoint when that copy is missing, expired or
 * unparsable. A fresh remote response is written back together with the current time. fetchAsync
 * runs fetchSync on a background executor and hands the result to a callback. The "entries" array
 * is parsed into StravaLeaderBoardEntry objects lazily on first lookup and kept for later calls.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface to the Strava Leaderboards for a particular segment.
 */
public class StravaLeaderBoard extends StravaObject {

    @NonNull
    private final static Logger L = new Logger("StravaLeaderBoard");

    @NonNull
    private final String mSegmentId;

    private final boolean mMale;

    @Nullable
    private ReadOnlyArray<StravaLeaderBoardEntry> mStravaLeaderBoardEntries = null;

    protected StravaLeaderBoard(@NonNull JSONObject json, @NonNull String segmentId, boolean male)
            throws JsonObject.MissingJsonObjectDataException {
        super(json);
        this.mMale = male;
        this.mSegmentId = segmentId;
    }

    @NonNull
    public String getId() {
        // Example: segment "123" for males gives "123M", which differs from the cache key from
        // getKey ("123-M").
        return mSegmentId + (mMale ? "M" : "F");
    }

    @Nullable
    public StravaLeaderBoardEntry getStravaLeaderBoardEntryByAthleteId(@NonNull String athleteId) {
        StravaLeaderBoardEntry entry = null;
        ReadOnlyArray<StravaLeaderBoardEntry> all = getStravaLeaderBoardEntries();
        int size = all.size();
        for (int i = 0; i < size; i++) {
            StravaLeaderBoardEntry mayBe = all.getNonNull(i);
            if (mayBe.getAthleteId().equals(athleteId)) {
                entry = mayBe;
                break;
            }
        }
        return entry;
    }

    @Nullable
    public StravaLeaderBoardEntry getStravaLeaderBoardEntryByIndex(int index) {
        // The index counts only entries that parsed successfully, so it can differ from the
        // position in the raw JSON "entries" array when some were skipped.
        return getStravaLeaderBoardEntries().get(index);
    }

    @Override
    public @NonNull String toString() {
        return "StravaLeaderBoard [" + getId() + "]";
    }

    // PRIVATE

    @NonNull
    private ReadOnlyArray<StravaLeaderBoardEntry> getStravaLeaderBoardEntries() {
        if (mStravaLeaderBoardEntries != null)
            return mStravaLeaderBoardEntries;
        // A missing "entries" array is stored as an empty array, so a leaderboard without entries
        // still caches its result and is not parsed again.
        JSONArray jsonEntries = queryJSONArray("entries");
        if (jsonEntries == null) {
            mStravaLeaderBoardEntries = new ReadOnlyArray<StravaLeaderBoardEntry>();
            return mStravaLeaderBoardEntries;
        }
        int size = jsonEntries.length();
        Array<StravaLeaderBoardEntry> mayBeStravaLeaderBoardEntries = new Array<>();

        // A bad element is logged and dropped instead of aborting the loop. Elements that throw
        // JSONException, or that StravaLeaderBoardEntry.create rejects, are left out, and the rest
        // are kept in their original order.
        for (int i = 0; i < size; i++) {
            try {
                JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                if (jsonEntry != null) {
                    StravaLeaderBoardEntry entry = StravaLeaderBoardEntry.create(jsonEntry);

                    if (entry == null) {
                        L.e("getStravaLeaderBoardEntries StravaLeaderBoardEntry.create FAILED", jsonEntry);
                    } else {
                        L.v("getStravaLeaderBoardEntries adding", entry);
                        mayBeStravaLeaderBoardEntries.add(entry);
                    }
                }
            } catch (JSONException e) {
                L.e("getStravaLeaderBoardEntries JSONException", e);
            }
        }
        mStravaLeaderBoardEntries = new ReadOnlyArray<>(mayBeStravaLeaderBoardEntries);
        return mStravaLeaderBoardEntries;
    }

    // AsyncTask

    public interface StravaLeaderBoardCallback {
        void onComplete(@Nullable StravaLeaderBoard leaderBoard);
    }

    /**
     * Fetch the leaderboard in the background from the local cache or, if it is not available there, remotely.
     */
    public static void fetchAsync(final @NonNull Context context, final @NonNull String segmentId, final boolean male,
            @Nullable final String mayBeAccessToken, final long maxAgeMs, @NonNull StravaLeaderBoardCallback cb) {
        L.i(">> AsyncTask starting fetch");

        final StravaLeaderBoardCallback callback = cb;
        // doInBackground runs fetchSync off the main thread; onPostExecute delivers the result,
        // null on any failure, on the main thread. Using THREAD_POOL_EXECUTOR lets this fetch run
        // alongside other AsyncTasks instead of queuing behind them.
        new AsyncTask<Void, Void, StravaLeaderBoard>() {

            @Override
            protected @Nullable StravaLeaderBoard doInBackground(Void... params) {
                L.i("<< AsyncTask doInBackground in fetch");
                return StravaLeaderBoard.fetchSync(context, segmentId, male, mayBeAccessToken, maxAgeMs);
            }

            @Override
            protected void onPostExecute(@Nullable StravaLeaderBoard leaderBoard) {
                L.i("<< AsyncTask onPostExecute in fetch", leaderBoard);
                callback.onComplete(leaderBoard);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads only the cached JSON and ignores both its age and the network. It returns null when
     * the key is absent, the stored text is not valid JSON, or create rejects it.
     */
    @Nullable
    public static StravaLeaderBoard fetchLocal(@NonNull Context context, @NonNull String segmentId,
            boolean male, @NonNull String mayBeAccessToken) {
        StravaLeaderBoard leaderBoard = null;
        Prefs prefs = getPrefs(context);
        String key = getKey(segmentId, male);
        if (prefs.contains(key)) {
            String mayBeJSON = prefs.getString(key, "");
            try {
                JSONObject json = new JSONObject(mayBeJSON);
                leaderBoard = StravaLeaderBoard.create(json, segmentId, male);
            } catch (JSONException e) {
                L.e("fetchLocalJSONException", e);
            }
        }
        return leaderBoard;
    }

    /**
     * Perform a blocking fetch of the leaderboard from the local cache if available and not expired, or
     * remotely from the Strava servers.
     * 
     * @param context
     *            Application context.
     * @param segmentId
     *            Strava segment identifier.
     * @param male
     *            Gender of the leader board entrants.
     * @param maxAgeMs
     *            How old the locally cached response can be before it is reloaded from the remote Strava servers.
     * @return {@link StravaLeaderBoard} or null if unavailable.
     */
    @Nullable
    @WorkerThread
    public static StravaLeaderBoard fetchSync(@NonNull Context context, @NonNull String segmentId, boolean male,
            @Nullable String mayBeAccessToken, long maxAgeMs) {
        StravaLeaderBoard leaderBoard = null;

        // A caller-supplied token is used as given; otherwise one is read from StravaClient.
        // Without a token the method returns null even when a cached copy exists, because this
        // check runs before the cache is read.
        final String accessToken = mayBeAccessToken != null ? mayBeAccessToken : new StravaClient(context)
                .getAccessToken();
        if (accessToken == null) {
            L.e("fetchSync no accessToken");
            return null;
        }
        Prefs prefs = getPrefs(context);
        String key = getKey(segmentId, male);

        // A missing timestamp reads as 0, so deltaMs equals the current epoch time and the cache
        // counts as expired for any realistic maxAgeMs. Example: stored at 1,000,000 ms, now
        // 2,000,000 ms, maxAgeMs 3,600,000 gives a delta of 1,000,000, which is not expired.
        long updatedAtMs = prefs.getLong(key + "-updatedAt", 0);
        long nowMs = TimeInstant.nowMs();
        long deltaMs = nowMs - updatedAtMs;
        boolean expired = deltaMs > maxAgeMs;

        JSONObject json = null;
        // If the cached text fails to parse, json stays null and control falls through to the
        // remote fetch below.
        if (prefs.contains(key) && !expired) {
            // We have a StravaLeaderBoard cached locally
            L.i("fetchSync performing local fetch");
            String mayBeJSON = prefs.getString(key, "");
            try {
                json = new JSONObject(mayBeJSON);
            } catch (JSONException e) {
                L.e("fetchSync local fetch JSONException", e);
            }
        }

        // Perform remote fetch if needed
        boolean remote = json == null;
        if (remote) {
            L.i("fetchSync performing remote fetch");
            // The request asks for the first page of 10 entries for the chosen gender. segmentId
            // is concatenated into the path as given.
            final Uri uri = Uri.parse("https://www.strava.com/api/v3/segments/" + segmentId + "/leaderboard");
            final Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("gender", male ? "M" : "F");
            builder.appendQueryParameter("page", "1");
            builder.appendQueryParameter("per_page", "10");
            final String url = builder.build().toString();
            if (accessToken != null) {
                json = fetchJSONObjectSync(url, accessToken);
            }
        }

        if (json == null) {
            L.e("fetchSync local and remote fetch failed");
            return null;
        }

        L.v("===");
        L.v(json);
        L.v("===");
        // Parsing into the object happens before anything is saved, so a response that create
        // rejects is never written to the cache.
        leaderBoard = create(json, segmentId, male);
        if (leaderBoard == null) {
            L.e("fetchSync StravaLeaderBoard create FAILED");
            return null;
        }
        L.i("fetchSync fetch OK", leaderBoard);
        // Save the leaderboard and its update time to the local store
        if (remote) {
            prefs.putString(key, json.toString());
            prefs.putLong(key + "-updatedAt", nowMs);
        }
        return leaderBoard;

    }

    /**
     * Cache key for the local store.
     * 
     * @param segmentId
     *            Strava segment identifier.
     * @param male
     *            Gender of leaderboard entrants.
     * @return unique cache key for local store.
     */
    public static @NonNull String getKey(final @NonNull String segmentId, boolean male) {
        // Example: segment "123", male, gives "123-M"; fetchSync stores the download time under
        // "123-M-updatedAt".
        return "" + segmentId + (male ? "-M" : "-F");
    }

    /**
     * Create a StravaLeaderBoard from its JSON descriptor.
     * 
     * @param json
     *            Strava formatted JSON descriptor.
     * @param segmentId
     *            Strava segment identifier.
     * @param male
     *            Gender of leaderboard entrants
     * @return StravaLeaderBoard instance
     */
    private static @Nullable StravaLeaderBoard create(final @NonNull JSONObject json, @NonNull String segmentId,
            boolean male) {
        // Returns null rather than throwing when construction fails with
        // MissingJsonObjectDataException, so every caller only has to check for null.
        StravaLeaderBoard leaderBoard = null;
        try {
            leaderBoard = new StravaLeaderBoard(json, segmentId, male);
        } catch (JsonObject.MissingJsonObjectDataException e) {
            L.e("create MissingJsonObjectDataException", e);
            e.printStackTrace();
        }
        return leaderBoard;
    }

    private static Prefs getPrefs(@NonNull Context context) {
        // Every call builds a new Prefs over the same "StravaLeaderBoard" store name, so all
        // leaderboards share one store and are told apart by their keys.
        return new Prefs(context, "StravaLeaderBoard");
    }

}
