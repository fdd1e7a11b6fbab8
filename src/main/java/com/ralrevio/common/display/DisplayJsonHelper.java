/*
 * Static helpers that read a button configuration and string maps out of display JSON and write a
 * string map back, falling back to defaults instead of throwing on missing data.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON readers and writers shared by the display configuration, its pages and elements.
 */
public class DisplayJsonHelper {

    private static final Logger L = new Logger("DisplayJsonHelper");

    /**
     * Reads the "buttons" entry. A missing or unreadable entry gives a configuration with no
     * buttons set.
     */
    @NonNull
    public static DisplayButtonCfg buttons(@NonNull JSONObject json) {
        final Object data = json.opt("buttons");
        if (data != null) {
            // fromJson may return null for data it can't read, which falls through to the empty
            // configuration below.
            final DisplayButtonCfg buttons = DisplayButtonCfg.fromJson(data);
            if (buttons != null) {
                return buttons;
            }
        }
        return new DisplayButtonCfg();
    }

    @NonNull
    public static JSONObject mapToJson(@NonNull Map<String, String> map) throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Values are stored as JSON strings, so queryMap reads them back unchanged.
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * Reads the object under key as a string map. If key is absent or not an object, dflt is
     * returned.
     */
    public static Map<String, String> queryMap(@NonNull JSONObject json, @NonNull String key, @Nullable Map<String, String> dflt) {
        final JSONObject object = json.optJSONObject(key);
        if (object == null) {
            // dflt is returned as given, possibly null; otherwise the result is always a new
            // HashMap.
            return dflt;
        }

        final Map<String, String> map = new HashMap<>();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String k = keys.next();
            final Object value = object.opt(k);
            // JSON null entries are logged and skipped, so the key is missing from the map rather
            // than mapped to null.
            if (value == null || value == JSONObject.NULL) {
                L.w("queryMap null value", key, k);
                continue;
            }
            // Non-string values are stored as text, so a number 5 becomes "5" and a nested object
            // its JSON text.
            map.put(k, value.toString());
        }
        return map;
    }
}
