/*
 * Base for the Strava JSON wrappers. It hands the JSONObject to JsonObject, fixes how dates are
 * read, and offers a static helper that fetches one JSON object over HTTP.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Pair;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.io.JsonObjectOrArray;

import org.json.JSONObject;

public class StravaObject extends JsonObject {

    protected StravaObject(@NonNull JSONObject jsonObject) {
        super(jsonObject);
    }

    @Nullable
    protected TimeInstant queryTimeInstant(@NonNull String key) {
        // Every date query in the subclasses goes through this method, so created_at, updated_at
        // and start_date are parsed as ISO 8601.
        return queryTimeInstant_ISO8601(key);
    }

    //-----------------------------------------------------------------------------------------
    // STATIC

    @Nullable
    @WorkerThread
    public static JSONObject fetchJSONObjectSync( @NonNull String url, @NonNull String accessToken) {
        // Runs the task on the calling thread and blocks until it finishes. Returns null when the
        // task produced no JSON.
        Pair<?, JsonObjectOrArray> pair = new StravaGetJSONTask(url, accessToken).executeSynchronously();

        if (pair.second == null) {
            return null;
        }

        return pair.second.getJSONObject();
    }

}
