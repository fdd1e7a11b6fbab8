package com.ralrevio.support.share;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.SparseArray;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Convert;
import com.ralrevio.support.parse.ParseShareSiteStatus;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view over one Strava activity JSON object, plus fetch helpers that cache the raw JSON
 * in Prefs under the activity id. An instance always has an id because the constructor rejects
 * JSON without one.
 */
public class StravaActivity extends StravaObject {

	@NonNull
	private static final Logger L = new Logger("StravaActivity");

	/**
	 * Strava activity types. Each key must equal the exact "type" string in activity JSON, because
	 * fromKey is a case-sensitive map lookup. Codes and keys must both be unique, or class
	 * initialization fails.
	 */
	public enum StravaActivityType {
		RIDE(0, "Ride"),
		KITESURF(1, "Kitesurf"),
		RUN(2, "Run"),
		NORDICSKI(3, "NordicSki"),
		SWIM(4, "Swim"),
		ROCKCLIMBING(5, "RockClimbing"),
		HIKE(6, "Hike"),
		ROLLERSKI(7, "RollerSki"),
		WALK(8, "Walk"),
		ROWING(9, "Rowing"),
		ALPINESKI(10, "AlpineSki"),
		SNOWBOARD(11, "Snowboard"),
		BACKCOUNTRYSKI(12, "BackcountrySki"),
		SNOWSHOE(13, "Snowshoe"),
		CANOEING(14, "Canoeing"),
		STAIRSTEPPER(15, "StairStepper"),
		CROSSFIT(16, "Crossfit"),
		STANDUPPADDLING(17, "StandUpPaddling"),
		EBIKERIDE(18, "EBikeRide"),
		SURFING(19, "Surfing"),
		ELLIPTICAL(20, "Elliptical"),
		VIRTUALRIDE(21, "VirtualRide"),
		ICESKATE(22, "IceSkate"),
		WEIGHTTRAINING(23, "WeightTraining"),
		INLINESKATE(24, "InlineSkate"),
		WINDSURF(25, "Windsurf"),
		KAYAKING(26, "Kayaking"),
		WORKOUT(27, "Workout"),
		YOGA(28, "Yoga");

		@NonNull
		public static final StravaActivityType[] VALUES = StravaActivityType.values();

		@NonNull
		private static SparseArray<StravaActivityType> CODE_LOOKUP = new SparseArray<>();

		@NonNull
		private static Map<String, StravaActivityType> KEY_LOOKUP = new HashMap<>();

		private final int code;

		@NonNull
		private final String key;

		static {
			// The lookup maps are declared above this block, so static initialization order
			// creates them before this loop fills them. A repeated code or key throws
			// AssertionError while the enum class initializes, so a clash shows up on first use of
			// the enum.
			for (StravaActivityType wt : VALUES) {
				if (CODE_LOOKUP.indexOfKey(wt.code) >= 0) {
					throw new AssertionError("Non unique code " + wt.code);
				}
				CODE_LOOKUP.put(wt.code, wt);
				StravaActivityType dup = KEY_LOOKUP.put(wt.key, wt);
				if (dup != null) {
					throw new AssertionError("Non unique key");
				}
			}
		}

		StravaActivityType(int code, @NonNull String key) {
			this.code = code;
			this.key = key;
		}

		public int getCode() {
			return code;
		}

		@NonNull
		public String getKey() {
			return key;
		}

		@Nullable
		public static StravaActivityType fromCode(int code) {
			// Returns null for a code that no constant has, e.g. 29.
			return CODE_LOOKUP.get(code);
		}

		@Nullable
		public static StravaActivityType fromKey(@NonNull String key) {
			// Returns null for an unknown key, including one that differs only in case, e.g.
			// "ride".
			return KEY_LOOKUP.get(key);
		}
	}

	/**
	 * Callback for fetched StravaActivities.
	 */
	public interface FetchCallback {

		/**
		 * Called when local, network or other fetching operation completes.
		 * 
		 * @param act fetched StravaActivity or null if the fetch or create failed.
		 */
		void onComplete(@Nullable StravaActivity act);
	}

	/**
	 * Filled lazily by getStravaSegmentEfforts on first access and kept afterwards. Null only
	 * means the list has not been parsed yet.
	 */
	@Nullable
	private List<StravaSegmentEffort> stravaSegmentEfforts = null;

	private StravaActivity(@NonNull JSONObject json) throws JsonObject.MissingJsonObjectDataException {
		super(json);

		// An activity without an id is rejected here. create turns the exception into null, so
		// callers never get an instance without an id.
		if (queryLong("id") == null)
			throw new JsonObject.MissingJsonObjectDataException("id");
	}

	public @Nullable Integer getAchievementCount() {
		return queryInt("achievement_count");
	}

	public @Nullable Double getAscentM() {
		return queryDouble("total_elevation_gain");
	}

	public @Nullable Integer getAthleteCount() {
		return queryInt("athlete_count");
	}

	public @Nullable Long getAthleteId() {
		return queryLong("athlete:id");
	}

	public @Nullable Double getCadenceAvgRpm() {
		return queryDouble("average_cadence");
	}

	public @Nullable Double getCalories() {
		return queryDouble("calories");
	}

	public @Nullable Integer getCommentCount() {
		return queryInt("comment_count");
	}

	public @Nullable String getDescription() {
		return queryString("description");
	}

	public @Nullable String getDeviceName() {
		return queryString("device_name");
	}

	public @Nullable Double getDistanceM() {
		return queryDouble("distance");
	}

	public @Nullable Integer getElapsedTimeSec() {
		return queryInt("elapsed_time");
	}

	public @Nullable Double getElevationMaxM() {
		return queryDouble("elev_high");
	}

	public @Nullable Double getElevationMinM() {
		return queryDouble("elev_low");
	}

	public @Nullable String getEmbedToken() {
		return queryString("embed_token");
	}

	public @Nullable Double getEndLatDeg() {
		return queryDouble("end_latlng:0");
	}

	public @Nullable Double getEndLonDeg() {
		return queryDouble("end_latlng:1");
	}

	public @Nullable String getExternalId() {
		return queryString("external_id");
	}

	public @Nullable Double getHeartrateAvgBpm() {
		return queryDouble("average_heartrate");
	}

	public @Nullable Double getHeartrateMaxBpm() {
		return queryDouble("max_heartrate");
	}

	public @Nullable Boolean hasHeartrate() {
		return queryBool("has_heartrate");
	}

	public @Nullable Boolean hasKudoed() {
		return queryBool("has_kudoed");
	}

	/**
	 * The constructor guarantees the id is present, so the 0 default never applies to a
	 * constructed instance.
	 */
	public long getId() {
		return queryLong("id", 0L);
	}

	public @Nullable Boolean isCommute() {
		return queryBool("commute");
	}

	public @Nullable Integer getKudosCount() {
		return queryInt("kudos_count");
	}

	public @Nullable Long getMapId() {
		return queryLong("map:id");
	}

	public @Nullable Boolean isManual() {
		return queryBool("manual");
	}

	public @Nullable String getMapPolyline() {
		return queryString("map:polyline");
	}

	public @Nullable String getMapSummaryPolyline() {
		return queryString("map:summary_polyline");
	}

	public @Nullable Integer getMovingTimeSec() {
		return queryInt("moving_time");
	}

	public @Nullable String getName() {
		return queryString("name");
	}

	public @Nullable Integer getPhotoCount_Instagram() {
		return queryInt("photo_count");
	}

	public @Nullable Integer getPhotoCount_Strava() {
		return queryInt("photos:count");
	}

	public @Nullable Integer getPhotoCount_Total() {
		return queryInt("total_photo_count");
	}

	public @Nullable Double getPowerAvgWatts() {
		return queryDouble("average_watts");
	}

	public @Nullable Double getPowerAvgWeightedWatts() {
		return queryDouble("weighted_average_watts");
	}

	public @Nullable Double getPowerMaxWatts() {
		return queryDouble("max_watts");
	}

	public @Nullable Boolean isDeviceWatts() {
		return queryBool("device_watts");
	}

	public @Nullable Boolean isPrivate() {
		return queryBool("private");
	}

	public @Nullable Double getSpeedAvgMps() {
		return queryDouble("average_speed");
	}

	public @Nullable Double getSpeedMaxMps() {
		return queryDouble("max_speed");
	}

	public @Nullable Double getStartLatDeg() {
		return queryDouble("start_latlng:0");
	}

	public @Nullable Double getStartLonDeg() {
		return queryDouble("start_latlng:1");
	}

	public @Nullable TimeInstant getStartTime() {
		return queryTimeInstant("start_date");
	}

	/**
	 * idx indexes the filtered list, not the raw JSON array. An out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public @NonNull StravaSegmentEffort getStravaSegmentEffort(int idx) {
		return getStravaSegmentEfforts().get(idx);
	}

	public int getStravaSegmentEffortCount() {
		return getStravaSegmentEfforts().size();
	}

	public @Nullable Long getSufferScore() {
		return queryLong("suffer_score:id");
	}

	public @Nullable Double getTemperatureAvgDegC() {
		return queryDouble("average_temp");
	}

	public @Nullable Boolean isTrainer() {
		return queryBool("trainer");
	}

	/**
	 * Null both when type is absent and when it names no StravaActivityType. In the second case
	 * getTypeStr still returns the raw string.
	 */
	public @Nullable StravaActivityType getType() {
		String key = getTypeStr();
		return key != null ? StravaActivityType.fromKey(key) : null;
	}

	public @Nullable String getTypeStr() {
		return queryString("type");
	}

	public @Nullable Long getUploadId() {
		return queryLong("upload_id");
	}

	public @Nullable Double getWorkKj() {
		return queryDouble("kilojoules");
	}

	public @Nullable Integer getWorkoutTypeCode() {
		return queryInt("workout_type");
	}

	public @Nullable Boolean isFlagged() {
		return queryBool("flagged");
	}

	@Override
	public @NonNull String toString() {
		return "StravaActivity [" + getId() + "]";
	}

	/**
	 * Builds the list once and caches it, even when it is empty. Entries that are not JSON
	 * objects, or that StravaSegmentEffort.create rejects, are skipped. The count can therefore be
	 * lower than the array length: 5 entries with one bad gives 4.
	 */
	private @NonNull List<StravaSegmentEffort> getStravaSegmentEfforts() {
		if (stravaSegmentEfforts != null)
			return stravaSegmentEfforts;

		stravaSegmentEfforts = new ArrayList<>();

		JSONArray jse = queryJSONArray("segment_efforts");
		// A missing segment_efforts array yields an empty list. That list is cached, so the array
		// is not looked up again.
		if (jse == null)
			return stravaSegmentEfforts;

		for (int i = 0, n = jse.length(); i < n; i++) {
			try {
				JSONObject pe = jse.getJSONObject(i);
				if (pe != null) {
					StravaSegmentEffort stravaSegmentEffort = StravaSegmentEffort.create(pe);
					if (stravaSegmentEffort != null) {
						stravaSegmentEfforts.add(stravaSegmentEffort);
					}
				}
			} catch (JSONException e) {
				// A bad entry is logged and skipped, and the remaining entries are still parsed.
				L.e("getStravaSegmentEffort JSONException", e);
			}
		}
		return stravaSegmentEfforts;
	}

	/**
	 * Perform a local or remote fetch of the specified Strava activity based on the cache validity
	 * period. The local store / cache is stored in SharedPreferences. The fetched Strava activity
	 * will be delivered to a FetchCallback on the UI thread.
	 * 
	 * @param context the parent Context.
	 * @param activityId the Strava activity id.
	 * @param accessToken OAuth access token for the fetch HTTP request.
	 * @param maxStaleMs maximum staleness in milliseconds for a local cached result.
	 * @param callback return value or null if the fetch fails for any reason. The callback is
	 *        always made asynchronously on the UI thread.
	 */
	public static void fetchAsync(@NonNull final Context context, final long activityId, final @Nullable String accessToken, final long maxStaleMs,
			@NonNull final FetchCallback callback) {
		L.i(">> AsyncTask starting fetch");
		// Runs on the thread pool executor so several fetches can proceed in parallel instead of
		// queuing on the serial default executor. onPostExecute runs on the UI thread and passes a
		// null result straight to the callback.
		new AsyncTask<Void, Void, StravaActivity>() {
			@Override
			protected @Nullable StravaActivity doInBackground(Void... voids) {
				L.i("<< AsyncTask doInBackground in fetch");
				return fetchSync(context, activityId, accessToken, maxStaleMs);
			}

			@Override
			protected void onPostExecute(@Nullable StravaActivity act) {
				L.i("<< AsyncTask onPostExecute in fetch", act);
				callback.onComplete(act);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Return a locally stored value for the specified Strava activity. The local store / cache is
	 * stored in SharedPreferences.
	 * 
	 * @param context the parent Context.
	 * @param activityId the Strava activity id.
	 * @param accessToken OAuth access token for the fetch HTTP request.
	 * @return the previously persisted Strava activity or null if there is no locally saved value.
	 */
	@Nullable
	public static StravaActivity fetchLocal(@NonNull Context context, long activityId, @NonNull String accessToken) {

		// Reads only the cache and never touches the network. Staleness is not checked here.
		Prefs prefs = getPrefs(context);

		String key = getKey(activityId);

		if (prefs.contains(key)) {
			String jsonStr = prefs.getString(key, "");
			try {
				// Also returns null when the stored string is not valid JSON or lacks an id.
				return create(new JSONObject(jsonStr));
			} catch (JSONException e) {
				L.e("fetchLocalJSONException", e);
			}
		}
		return null;
	}

	public static void fetchAsync(@NonNull final Context context, @NonNull final StdPeriodDao stdWorkout, @Nullable final String accessToken, final long maxAgeMs,
			@NonNull final FetchCallback callback) {

		// The id already recorded on the workout is preferred. Only when none results does this
		// fall back to a ParseShareSiteStatus query by workout start time.
		String tmpActivityId = stdWorkout.getShareSiteWorkoutId(ShareSiteType.STRAVA);
		Long activityId = tmpActivityId != null ? Convert.toLong(tmpActivityId) : null;
		if (activityId != null) {
			L.i("fetchAsync activityId found", activityId, "for", stdWorkout);
			fetchAsync(context, activityId, accessToken, maxAgeMs, callback);
			return;
		}

		L.i("fetchAsync activityId not found for", stdWorkout, "checking ParseShareSiteStatus");

		L.i(">> ParseShareSiteStatus query in fetchAsync");

		// Every path ends in exactly one callback call. It receives null when the query fails or
		// has no usable id, and otherwise gets its result through the delegated fetch.
		ParseShareSiteStatus.QueryCallback queryCallback = new ParseShareSiteStatus.QueryCallback() {
			@Override
			public void onComplete(@Nullable ParseShareSiteStatus parseShareSiteStatus) {
				if (parseShareSiteStatus != null) {
					L.i("<< ParseShareSiteStatus onResult in fetchAsync OK", parseShareSiteStatus);
					String activityIdStr = parseShareSiteStatus.getSiteWorkoutId();
					Long activityId = (activityIdStr != null) ? Convert.toLong(activityIdStr) : null;
					if (activityId != null) {
						L.i("fetchAsync activityId found", activityId, "for in ParseShareSiteStatus");
						
						// Performed ParseShareSiteStatus remote query but stdWorkout does not know of it - record it now 
						stdWorkout.setShareSiteUploaded(ShareSiteType.STRAVA, activityIdStr).commit();
						StravaActivity.fetchAsync(context, activityId, accessToken, maxAgeMs, callback);
					} else {
						L.w("onResult no activityId");
						callback.onComplete(null);
					}
				} else {
					L.e("<< ParseShareSiteStatus onResult in fetchAsync FAILED");
					callback.onComplete(null);
				}
			}
		};

		ParseShareSiteStatus.query(context, ShareSiteType.STRAVA, stdWorkout.getStartTime(), queryCallback, true);
	}

	/**
	 * Perform a local or network fetch of the specified Strava activity. Must be called on a
	 * worker thread.
	 * 
	 * @param context the parent Context of this object.
	 * @param activityId the Strava activity id.
	 * @param accessToken OAuth access token for the fetch HTTP request.
	 * @param maxStaleMs maximum staleness in milliseconds for a local cached result.
	 * @return returns the fetched Strava activity or null if fetch fails.
	 */
	@WorkerThread
	public static @Nullable StravaActivity fetchSync(@NonNull Context context, long activityId, final @Nullable String accessToken, long maxStaleMs) {
		// Must not run on the main thread because it may block on an HTTP request.
		ThreadChecker.assertWorker();

		// Without a token from the caller or StravaClient, this returns null before reading the
		// cache, even when a fresh cached copy exists.
		String accToken = (accessToken != null) ? accessToken : new StravaClient(context).getAccessToken();
		if (accToken == null) {
			L.e("fetchSync no accessToken");
			return null;
		}

		Prefs prefs = getPrefs(context);

		String key = getKey(activityId);

		// The timestamp is kept next to the JSON under key + "-updatedAt", e.g. "12345-updatedAt".
		// A missing timestamp reads as 0, which makes the entry stale for any realistic
		// maxStaleMs.
		long lastUpdatedMs = prefs.getLong(key + "-updatedAt", 0L);

		final long nowMs = TimeInstant.nowMs();

		// Fresh means no older than maxStaleMs. With maxStaleMs 60000, an entry written 30000 ms
		// ago is served from the cache, while one written 90000 ms ago is fetched remotely. A
		// maxStaleMs of 0 or below forces a remote fetch in practice.
		boolean stale = (nowMs - lastUpdatedMs) > maxStaleMs;

		JSONObject json = null;

		if (prefs.contains(key) && !stale) {
			// Perform local fetch
			L.i("fetch performing local fetch");
			String str = prefs.getString(key, "");
			try {
				// Unparseable cached JSON is logged and leaves json null, so the remote fetch
				// below runs instead.
				json = new JSONObject(str);
			} catch (JSONException e) {
				L.e("fetch local fetch JSONException", e);
			}
		}

		boolean remote = json == null;
		if (remote) {
			// Perform remote fetch
			L.i("fetch performing remote fetch");
			json = fetchJSONObjectSync("https://www.strava.com/api/v3/activities/" + activityId, accToken);
		}

		// Null here means neither the cache nor the network produced anything usable.
		if (json == null) {
			L.e("fetch local and remote fetch failed");
			return null;
		}

		L.i("===");
		L.i(json);
		L.i("===");

		StravaActivity act = create(json);
		if (act == null) {
			L.e("onPostExecute StravaActivity create FAILED");
			return null;
		}

		L.i("onPostExecute fetch OK", act);

		// The cache is written only after create succeeds, so JSON without an id is never stored.
		if (remote) {
			prefs.putString(key, json.toString());
			prefs.putLong(key + "-updatedAt", nowMs);
		}

		return act;
	}

	/**
	 * Return the SharedPreferences key for the specified activity id.
	 * 
	 * @return the SharedPreferences key for the specified activity id.
	 */
	@NonNull
	public static String getKey(long activityId) {
		// Decimal id string: 12345 gives "12345". The timestamp key appends "-updatedAt".
		return activityId + "";
	}

	/**
	 * If the specified JSONObject represents a Strava activity, return a StravaActivity object,
	 * otherwise return null.
	 */
	@Nullable
	private static StravaActivity create(@NonNull JSONObject json) {
		// Converts the missing-id exception into null, so callers only need a null check.
		try {
			return new StravaActivity(json);
		} catch (JsonObject.MissingJsonObjectDataException e) {
			L.e("create MissingJsonObjectDataException", e);
			e.printStackTrace();
			return null;
		}
	}

	private static Prefs getPrefs(@NonNull Context context) {
		// All activities share one Prefs store named "StravaActivity", keyed by id.
		return new Prefs(context, "StravaActivity");
	}
}
