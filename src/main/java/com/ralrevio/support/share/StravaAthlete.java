package com.ralrevio.support.share;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view over the athlete JSON. The Prefs cache is keyed by the access token itself, so
 * each token gets its own cached athlete, and a new token means a remote fetch.
 */
public class StravaAthlete extends StravaObject {

	@NonNull
	private static final Logger L = new Logger("StravaAthlete");
	
	/**
	 * Callback for fetched StravaAthletes.
	 */
	public interface StravaAthleteCallback {
		/**
		 * Called when local, network or other fetching operation completes.
		 * @param athlete fetched StravaAthlete or null if the fetch or create failed.
		 */
		void onComplete(@Nullable StravaAthlete athlete);
	}
	
	private StravaAthlete(@NonNull JSONObject json) throws JsonObject.MissingJsonObjectDataException {
		super(json);
		// Same rule as for activities: JSON without an id is rejected, and create returns null.
		if (queryLong("id") == null) throw new JsonObject.MissingJsonObjectDataException("id");
	}
	
	public @Nullable Integer getAthleteType() {
		return queryInt("athlete_type");
	}
	
	public @Nullable String getCity() {
		return queryString("city");
	}
	
	public @Nullable String getCountry() {
		return queryString("country");
	}
	
	public @Nullable TimeInstant getCreatedAt() {
		return queryTimeInstant("created_at");
	}
	
	public @Nullable String getDatePreference() {
		return queryString("date_preference");
	}
	
	public @Nullable String getEmail() {
		return queryString("email");
	}
	
	public @Nullable String getFirstName() {
		return queryString("firstname");
	}
	
	public @Nullable Integer getFollowerCount() {
		return queryInt("follower_count");
	}
	
	public @Nullable Integer getFriendCount() {
		return queryInt("friend_count");
	}
	
	public @Nullable Integer getFtp() {
		return queryInt("ftp");
	}
	
	public @NonNull String getId() {
		// Returns the id as a decimal string. The constructor guarantees the id exists, so "0"
		// does not occur for a constructed instance.
		return queryLong("id", 0L) +"";
	}
	
	public @Nullable String getLastName() {
		return queryString("lastname");
	}
	
	public @Nullable String getMeasurementPreference() {
		return queryString("measurement_preference");
	}
	
	public @Nullable String getProfilePicMediumUrl() {
		return queryString("profile_medium");
	}
	
	public @Nullable String getProfilePicUrl() {
		return queryString("profile");
	}
	
	public @Nullable String getSex() {
		return queryString("sex");
	}
	
	public @Nullable String getState() {
		return queryString("state");
	}
	
	public @Nullable TimeInstant getUpdatedAt() {
		return queryTimeInstant("updated_at");
	}
	
	public @Nullable Integer getWeightKg() {
		return queryInt("weight");
	}
	
	public boolean isMetric() {
		String pref = getMeasurementPreference();
		// Only the exact value "feet" counts as non-metric. Any other value is metric, and a
		// missing preference counts as not metric.
		return (pref != null) && !pref.equals("feet");
	}
	
	public @Nullable Boolean isPremium() {
		return queryBool("premium");
	}
	
	/**
	 * Falls back to defaultValue only when premium is absent from the JSON.
	 */
	public boolean isPremium(boolean defaultValue) {
		Boolean premium = isPremium();
		return (premium != null) ? premium : defaultValue;
	}

	public @Nullable Boolean isSummit() {
		return queryBool("summit");
	}
	
	public boolean isSummit(boolean defaultValue) {
		Boolean summit = isSummit();
		return (summit != null) ? summit : defaultValue;
	}
	
	public boolean isMale() {
		String sex = getSex();
		// A missing sex value counts as male. Any value other than "M" counts as not male.
		return (sex == null) || sex.equals("M");
	}
	
	public static void fetchAsync(@NonNull final android.content.Context context, 
			@Nullable final String accessToken, final long maxStaleMs, 
			@NonNull final StravaAthleteCallback callback)
	{
		L.i(">> AsyncTask starting fetch");
		// Same threading as StravaActivity.fetchAsync: the fetch runs in the background, the
		// callback runs on the UI thread, and null is passed through.
		new AsyncTask<Void, Void, StravaAthlete>() {
		    @Override
		    protected @Nullable StravaAthlete doInBackground(Void... voids) {
		    	L.i("<< AsyncTask doInBackground in fetch");
		        return fetchSync(context, accessToken, maxStaleMs);
		    }

		    @Override
		    protected void onPostExecute(@Nullable StravaAthlete athlete) {
		    	L.i("<< AsyncTask onPostExecute in fetch", athlete);
		    	callback.onComplete(athlete);
		    }
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Return a locally stored value for the specified Strava athlete. The local store / cache is
	 * stored in SharedPreferences.
	 * 
	 * @param context the parent Context.
	 * @param accessToken OAuth access token for the fetch HTTP request.
	 * @return the previously persisted Strava athlete or null if there is no locally saved value.
	 */
	@Nullable
	public static StravaAthlete fetchLocal(@NonNull Context context, @Nullable String accessToken) {
		
		// The token comes from the caller or StravaClient. Without one there is no cache key, so
		// the result is null.
		String accToken = (accessToken != null) ? accessToken : new StravaClient(context).getAccessToken();
		if (accToken == null) {
			L.e("fetchSync no accessToken");
			return null;
		}
		
		Prefs prefs = getPrefs(context);
		
		String key = accToken;
		
		// Cache only: staleness is ignored and no network request is made.
		if (prefs.contains(key)) {
			
			String jsonStr = prefs.getString(key, "");
			try {
				return create(new JSONObject(jsonStr));
			} catch (JSONException e) {
				L.e("fetchLocalJSONException", e);
			}
		}
		return null;
	}
	
	/**
	 * Perform a local or network fetch of the specified Strava athlete.
	 * 
	 * @param context the parent Context of this object.
	 * @param accessToken OAuth access token for the fetch HTTP request.
	 * @param maxStaleMs maximum staleness in milliseconds for a local cached result.
	 * @return returns the fetched Strava athlete or null if fetch fails. This method may perform a 
	 * blocking HTTP network fetch.
	 */
	@WorkerThread
	public static @Nullable StravaAthlete fetchSync(@NonNull Context context, @Nullable String accessToken, long maxStaleMs) {
		
		String accToken = (accessToken != null) ? accessToken : new StravaClient(context).getAccessToken();
		if (accToken == null) {
			L.e("fetchSync no accessToken");
			return null;
		}
		
		Prefs prefs = getPrefs(context);
		
		String key = accToken;
		
		// A missing timestamp reads as 0 and counts as stale. With maxStaleMs 3600000, a copy
		// stored 10 minutes earlier is used, while one stored 2 hours earlier is refetched.
		long lastUpdatedMs = prefs.getLong(key + "-updatedAt", 0L);
		
		final long nowMs = System.currentTimeMillis();
		
		boolean stale = (nowMs - lastUpdatedMs) > maxStaleMs;
		
		JSONObject json = null;
		
		if (prefs.contains(key) && !stale) {
			// Perform local fetch
			L.i("fetch performing local fetch");
			String str = prefs.getString(key, "");
			try { 
				json = new JSONObject(str);
			} catch (JSONException e) {
				L.e("fetch local fetch JSONException", e);
			}
		}
		
		if (json == null) {
			// Perform remote fetch
			L.i("fetch performing remote fetch");
			// Reached when there is no cached copy, when it is stale, or when it does not parse.
			json = fetchJSONObjectSync("https://www.strava.com/api/v3/athlete", accToken);
		}
		
		if (json == null) {
			L.e("fetch local and remote fetch failed");
			return null;
		}
		
		StravaAthlete athlete = create(json);
		if (athlete == null) {
			// The raw JSON is logged only on failure, to show the payload that lacked an id.
			L.e("onPostExecute StravaAthlete create FAILED");
			L.e("===");
			L.e(json);
			L.e("===");
			return null;
		}
		
		L.i("onPostExecute fetch OK", athlete);
		
		// The cache is updated only after a valid athlete was built.
		prefs.putString(key, json.toString());
		prefs.putLong(key + "-updatedAt", nowMs);
		
		return athlete;
	}
	
	/**
	 * If the specified JSONObject represents a Strava athlete, return a StravaAthlete object,
	 * otherwise return null.
	 */
	@Nullable
	private static StravaAthlete create(@NonNull JSONObject json) {
		try {
			return new StravaAthlete(json);
		} catch (JsonObject.MissingJsonObjectDataException e) {
			L.e("create MissingJsonObjectDataException", e);
			e.printStackTrace();
			return null;
		}
	}
	
	private static Prefs getPrefs(@NonNull Context context) {
		return new Prefs(context, "StravaAthlete");
	}
}
