/*
 * Common base of display objects. Each carries a numeric binary key and source used in binary
 * records, plus a string key, which is the only field the base writes to and reads from JSON.
 * Subclasses supply the binary form and extend toJson and populateFromJson, calling the base
 * methods first.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of display objects that can be written as JSON and in binary form.
 */
public abstract class DisplayObject {

    // -------------------------------------------------------------------------------

    private int mBinaryKey = 0;

    /**
     * Written into binary records by subclasses but not into JSON, so any copy made through JSON
     * loses it.
     */
    public final int getBinaryKey() {
        return mBinaryKey;
    }

    public final void setBinaryKey(int binaryKey) {
        mBinaryKey = binaryKey;
    }

    // -------------------------------------------------------------------------------

    private int mSource = 0;

    /**
     * Like the binary key, the source appears only in binary records and defaults to 0.
     */
    public final int getSource() {
        return mSource;
    }

    public final void setSource(int source) {
        this.mSource = source;
    }

    // -------------------------------------------------------------------------------

    @NonNull
    private String mKey = "";

    @NonNull
    public String getKey() {
        return mKey;
    }

    public final void setKey(@NonNull String key) {
        this.mKey = key;
    }

    // -------------------------------------------------------------------------------

    public abstract byte[] binaryRepresentationForVersion(int deviceVersion) throws Exception;

    /**
     * Subclasses start from this object and add their own fields to it.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("key", mKey);
            return json;
        } catch (JSONException e) {
            // A JSONException is turned into an unchecked AssertionError, so callers need no try
            // block.
            throw new AssertionError("fromJson " + e.getMessage());
        }
    }

    public void populateFromJson(@NonNull JSONObject json) {
        // A missing "key" resets the key to "" rather than keeping the old value.
        mKey = json.optString("key", "");
    }

}
