/*
 * Container element whose children come from the JSON "elements" array, each built by
 * DisplayElement.fromJson and kept in array order. toJson writes them back in the same order. The
 * group has no binary record of its own: its type code is INVALID and
 * binaryRepresentationForVersion returns null. Children consult the group through getUpdateKey and
 * isEditable once hydrated with it as parent.
 */
package com.ralrevio.common.display;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementGroup extends DisplayElement {
    private static final String TAG = "DisplayElementGroup";
    private static final Logger L = new Logger(TAG);

    /**
     * getElements returns this live list, so callers that add or remove through it change the
     * group.
     */
    private final List<DisplayElement> elements = new ArrayList<DisplayElement>();

    private static final String TYPE = "group";

    @SuppressLint("WrongConstant")
    @Override
    protected int getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_INVALID;
    }

    @Override
    public byte[] binaryRepresentationForVersion(int displayFormatVersion) throws IOException {
        return null;
    }

    @Nullable
    public DisplayElement getElement(@NonNull String key) {
        for (DisplayElement element : elements) {
            if (element.getKey().equals(key)) {
                return element;
            }
        }
        return null;
    }

    public List<DisplayElement> getElements() {
        return elements;
    }

    @Override
    public void populateFromJson(@NonNull JSONObject jsonObject) {
        super.populateFromJson(jsonObject);
        try {
            // Children are appended to the existing list, so populating twice duplicates them. A
            // child that fails to parse is skipped with a log entry. A JSONException, such as a
            // non-object entry, stops the loop but keeps the children added so far.
            if (jsonObject.has("elements")) {
                final JSONArray jsonArray = jsonObject.getJSONArray("elements");
                final int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    final JSONObject jsonElement = jsonArray.getJSONObject(i);
                    final DisplayElement element = DisplayElement.fromJson(jsonElement);
                    if (element != null) {
                        elements.add(element);
                    } else {
                        L.e("populateFromJson failed to parse element index", i);
                    }
                }
            }
        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public JSONObject toJson() {
        try {
            // Each child is serialized through its own toJson, so nested groups recurse.
            final JSONObject jsonObject = super.toJson();
            final JSONArray jsonArray = new JSONArray();
            for (DisplayElement element : elements) {
                jsonArray.put(element.toJson());
            }
            jsonObject.put("elements", jsonArray);
            return jsonObject;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementGroup [" +
                "type=" + TYPE +
                ", elements=" + elements +
                ", key=" + getKey() +
                ", frame=" + getFrame() +
                "]";
    }
}
