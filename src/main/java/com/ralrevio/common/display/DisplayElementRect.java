/*
 * Rectangle element that adds an outline color and a fill color, both integer codes, after the
 * shared element bytes in that order. Colors are read from JSON through DisplayColor.fromString
 * and written back as numbers.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementRect extends DisplayElement {
    private static final Logger L = new Logger("DisplayElementRect");

    private int color = 0;
    /**
     * The defaults 0 and 4 remain when the JSON lacks a key, because populateFromJson passes the
     * current value as the fallback.
     */
    private int fillColor = 4;

    private final static String TYPE = "rect";

    public DisplayElementRect() {
        super();
    }

    @Nullable
    @Override
    public byte[] binaryRepresentationForVersion(int displayFormatVersion) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.binaryRepresentationForVersion(displayFormatVersion));

        out.write(getDisplayColor());
        out.write(getFillDisplayColor());

        return out.toByteArray();
    }

    @Deprecated
    public String getColor() {
        return DisplayColor.getString(color);
    }

    public int getDisplayColor() {
        return color;
    }

    /**
     * Builds a DisplayFrame from the frame list on each call instead of returning the stored one;
     * the inherited contains uses this.
     */
    public DisplayFrame getDisplayFrame() {
        return new DisplayFrame(getFrame());
    }

    @Deprecated
    public String getFillColor() {
        return DisplayColor.getString(fillColor);
    }

    public int getFillDisplayColor() {
        return fillColor;
    }

    public void populateFromJson(@NonNull JSONObject jsonObject) {
        super.populateFromJson(jsonObject);
        color = DisplayColor.fromString(jsonObject.optString("color", ""), color);
        fillColor = DisplayColor.fromString(jsonObject.optString("fillColor", ""), fillColor);
    }

    @Override
    protected int getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_RECT;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public JSONObject toJson() {
        try {
            final JSONObject jsonObject = super.toJson();
            jsonObject.put("color", color);
            jsonObject.put("fillColor", fillColor);
            return jsonObject;
        } catch (JSONException e) {
            L.e("toJson JSONException", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementRect [rect, key=" + getKey() + ", color=" + color
                + ", fillColor=" + fillColor + "]";
    }
}
