/*
 * Holds parsed JSON text that is either an object or an array. Each constructor sets one field and
 * leaves the other null, so the getters return null for whichever kind is absent. create picks the
 * parser from the first character that is not a space, tab or line break, and returns null when
 * parsing fails. toString prints whichever field is set.
 */
package com.ralrevio.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectOrArray {

    @NonNull
    private static final Logger L = new Logger("JsonObjectOrArray");

    @Nullable
    private final JsonObject mJsonObject;

    @Nullable
    private final JsonArray mJsonArray;

    public JsonObjectOrArray(@NonNull JsonObject jsonObject) {
        mJsonObject = jsonObject;
        mJsonArray = null;
    }

    public JsonObjectOrArray(@NonNull JsonArray jsonArray) {
        mJsonArray = jsonArray;
        mJsonObject = null;
    }

    @Nullable
    public JSONArray getJSONArray() {
        return (mJsonArray != null) ? mJsonArray.getRaw() : null;
    }

    @Nullable
    public JSONObject getJSONObject() {
        return (mJsonObject != null) ? mJsonObject.getRaw() : null;
    }

    @Nullable
    public JsonArray getJsonArray() {
        return mJsonArray;
    }

    @Nullable
    public JsonObject getJsonObject() {
        return mJsonObject;
    }

    @Override
    @NonNull
    public String toString() {
        // The object is checked first; the branch with neither field set is reached only if a
        // constructor was given null despite its annotation.
        if (mJsonObject != null) {
            return mJsonObject.toString();
        } else if (mJsonArray != null) {
            return mJsonArray.toString();
        } else {
            // Signals the impossible state through Logger.assert_ and still returns an empty
            // string, so the method stays non-null.
            Logger.assert_();
            return "";
        }
    }

    @Nullable
    public static JsonObjectOrArray create(@NonNull String string) {
        try {
            // Text whose first character other than a space, tab or line break is '[' is parsed as
            // an array, and anything else as an object. The array may span several lines.
            if (string.matches("(?s)^[ \\t\\n\\r]*\\[.*")) {
                JSONArray jsonArray = new JSONArray(string);
                return new JsonObjectOrArray(new JsonArray(jsonArray));
            } else {
                JSONObject jsonObject = new JSONObject(string);
                return new JsonObjectOrArray(new JsonObject(jsonObject));
            }
        } catch (JSONException e) {
            L.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

}
