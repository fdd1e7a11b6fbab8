/*
 * Wraps an org.json JSONArray, returning elements as JsonObject wrappers through JsonHelper and
 * exposing the length and the raw array.
 */
package com.ralrevio.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;

public class JsonArray {
    private final @NonNull JSONArray mArray;
    
    public JsonArray(@NonNull JSONArray array) {
        mArray = array;
    }
    
    /**
     * JsonHelper does the conversion; the result is null when it yields nothing for the index.
     */
    public @Nullable JsonObject getJsonObject(int index) {
        return JsonHelper.getJsonObject(mArray, index);
    }
    
    
    
    public @NonNull JSONArray getRaw() {
        return mArray;
    }
    
    public int length() {
        return mArray.length();
    }
    
    @Override
    public @NonNull String toString() {
        return "JsonArray [" + mArray + "]";
    }
}
