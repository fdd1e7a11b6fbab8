/*
 * Base for objects read from the cloud server: it wraps the server's JSON through JsonObject and
 * ties it to the CloudId whose access token and server type every request uses. Timestamps move
 * between JSON strings and TimeInstant through one shared date format. The two callback classes
 * give the subclasses' request methods a common way to report parsed results in a pre stage and
 * then a final stage.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.util.Array;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class CloudObject extends JsonObject {
    @NonNull
    private static final Logger L = new Logger("CloudObject");

    /**
     * Millisecond pattern with a literal Z; the static block sets GMT so that the Z matches the
     * zone actually used. SimpleDateFormat keeps internal state, so each use is synchronized on
     * this instance.
     */
    @NonNull
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        DATE_FMT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    private final CloudId mCloudId;

    protected CloudObject(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        super(json);
        mCloudId = cloudId;
    }

    @NonNull
    public final String getAccessToken() {
        return mCloudId.getAccessToken();
    }

    @NonNull
    public final CloudId getCloudId() {
        return mCloudId;
    }

    @NonNull
    public CloudServerType getCloudServerType() {
        return mCloudId.getCloudServerType();
    }

    @Nullable
    public TimeInstant getCreatedTime() {
        return getTimeInstant("created_at");
    }

    /**
     * For example, getId(-1) returns -1 for an object whose JSON has no id.
     */
    public int getId(int defaultId) {
        Integer id = getId();
        return id != null ? id : defaultId;
    }

    @Nullable
    public Integer getId() {
        return getInteger("id");
    }

    @NonNull
    public JSONObject getJson() {
        return getRaw();
    }

    @Nullable
    public TimeInstant getUpdateTime() {
        return getTimeInstant("updated_at");
    }

    public final long getUpdateTimeMs() {
        TimeInstant updated = getUpdateTime();
        // -1 stands for an updated_at that is missing or unparseable.
        return (updated != null) ? updated.asMs() : -1;
    }

    @Nullable
    protected TimeInstant getTimeInstant(@NonNull String key) {
        String sTime = getString(key);
        if (sTime == null) return null;

        synchronized (DATE_FMT) {
            TimeInstant timeInstant = TimeInstant.fromString(DATE_FMT, sTime);
            if (timeInstant == null) {
                L.e("getTimeInstant failed to decode", key, sTime);
            }
            return timeInstant;
        }
    }

    @NonNull
    public static String getTimeStr(@NonNull TimeInstant timeInstant) {
        synchronized (DATE_FMT) {
            return timeInstant.format(DATE_FMT);
        }
    }

    protected static void fixNumber(@NonNull JSONObject json,
                                    @NonNull String key, @NonNull Number value) {
        // Only fills a gap and keeps an existing value. For example, fixNumber(json, "id", 0)
        // writes 0 only when optNumber finds no number under "id".
        if (JsonHelper.optNumber(json, key) == null) {
            L.w("fixInt fixing missing", key);
            JsonHelper.put(json, key, value);
        }
    }

    /**
     * Both methods are empty, so callers override only the stage they need; cloudObject is null on
     * failure.
     */
    public static class CloudObjectCallback<T extends CloudObject> {
        public void onPreComplete(@NonNull NetResult result, @Nullable T cloudObject) {
        }

        public void onComplete(@NonNull NetResult result, @Nullable T cloudObject) {
        }
    }

    /**
     * The list passed in is never null, but it may be empty after a failure.
     */
    public static class CloudObjectsCallback<T extends CloudObject> {
        public void onPreComplete(@NonNull NetResult result, @NonNull Array<T> cloudObjects) {
        }

        public void onComplete(@NonNull NetResult result, @NonNull Array<T> cloudObjects) {
        }
    }


}
