/*
 * Base for elements placed on a display page. It holds the frame, hidden flag, editable override
 * and custom string map that every element kind shares, and converts them to and from JSON and a
 * compact byte record. fromJson picks a subclass from the "type" field and calls populateFromJson.
 * Each subclass calls super first, so its own fields follow the shared ones in both JSON and
 * binary form. hydrate gives an element its config index and parent links, which getUpdateKey and
 * isEditable read. updateDataForProperty builds small per-property update packets that start with
 * the element's binary key.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayElement extends DisplayObject {
    private static final Logger L = new Logger("DisplayElement");

    /**
     * Type code written as the first byte of the binary record; subclasses return a
     * DisplayElementType constant.
     */
    protected abstract int getDisplayElementType();

    /**
     * Name matching the JSON "type" value that fromJson switches on, so toJson output can be
     * rebuilt into the same subclass.
     */
    public abstract String getType();

    /**
     * Both parents are set only by hydrate and stay null until it runs; getUpdateKey and
     * isEditable read them.
     */
    private DisplayElementGroup mParentGroup = null;
    private DisplayPage mParentPage = null;

    private DisplayFrame mFrame;
    private boolean mHidden;
    /**
     * Starts empty; populateFromJson passes the current map to DisplayJsonHelper.queryMap as the
     * fallback.
     */
    @NonNull
    private Map<String, String> mCustom = new HashMap<>();

    private int mCfgIndex;
    private Boolean mIsEditable = null; // If this is null then search up the tree to determine if this element is editable

    /**
     * Until this runs, getUpdateKey returns the bare key and isEditable returns true unless
     * canEdit was set on the element itself.
     */
    protected void hydrate(int cfgIndex, DisplayPage parentPage, DisplayElementGroup parentGroup) {
        mCfgIndex = cfgIndex;
        mParentPage = parentPage;
        mParentGroup = parentGroup;
    }

    public int getCfgIndex() {
        return mCfgIndex;
    }

    //////////////////////////////////////////////////////////////////////////
    // Binary serialization
    //////////////////////////////////////////////////////////////////////////

    @Override
    public byte[] binaryRepresentationForVersion(int displayFormatVersion) throws Exception {
        // Record layout is type code, binary key, hidden flag (1 or 0), then one byte per frame
        // value. A frame must already be set. ByteArrayOutputStream.write(int) keeps only the low
        // 8 bits, so a frame value of 300 is written as 44.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getDisplayElementType());
        out.write(getBinaryKey());
        out.write(mHidden ? 1 : 0);
        for (Integer i : mFrame.asList()) {
            out.write(i.byteValue());
        }
        return out.toByteArray();
    }

    /**
     * Goes through getDisplayFrame so that subclass overrides of the frame are used.
     */
    public boolean contains(int x, int y) {
        return getDisplayFrame().contains(x, y);
    }

    //////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    //////////////////////////////////////////////////////////////////////////

    public DisplayFrame getDisplayFrame() {
        return mFrame;
    }

    public List<Integer> getFrame() {
        return mFrame.asList();
    }

    public DisplayElementGroup getParentGroup() {
        return mParentGroup;
    }

    public DisplayPage getParentPage() {
        return mParentPage;
    }

    @NonNull
    public String getUpdateKey() {
        // Group children are addressed as groupKey.elementKey: group "g" and key "t" give "g.t".
        // Only the direct parent group is prefixed.
        if (mParentGroup != null) {
            return mParentGroup.getKey() + "." + getKey();
        } else {
            return getKey();
        }
    }

    public boolean isVisible() {
        return !mHidden;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void populateFromJson(@NonNull JSONObject jsonObject) {
        super.populateFromJson(jsonObject);

        // A missing frame leaves the current one unchanged rather than clearing it.
        JSONArray frame = jsonObject.optJSONArray("frame");
        if (frame != null) {
            mFrame = DisplayFrame.fromJson(frame);
        }

        // hidden defaults to false when absent, so re-populating from JSON without the key makes
        // the element visible.
        mHidden = JsonHelper.bool(jsonObject, "hidden", false);
        // canEdit is stored only when present. An absent value keeps mIsEditable null, so the tree
        // is searched, and toJson then omits the key as well.
        if (jsonObject.has("canEdit")) {
            mIsEditable = JsonHelper.bool(jsonObject, "canEdit", true);
        }

        mCustom = DisplayJsonHelper.queryMap(jsonObject, "custom", mCustom);
    }

    public void setFrame(@NonNull List<Integer> frame) {
        mFrame = new DisplayFrame(frame);
    }

    public DisplayElement setVisible(boolean visible) {
        mHidden = !visible;
        return this;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    @Override
    @Nullable
    public JSONObject toJson() {
        // Starts from DisplayObject's JSON and adds the shared element fields; any JSONException
        // makes the whole result null.
        try {
            final JSONObject jsonObject = super.toJson();
            if (mFrame != null) {
                jsonObject.put("frame", mFrame.toJson());
            }
            jsonObject.put("hidden", mHidden);
            if (mIsEditable != null) {
                jsonObject.put("canEdit", mIsEditable.booleanValue());
            }
            jsonObject.put("type", getType());
            jsonObject.put("custom", DisplayJsonHelper.mapToJson(mCustom));
            return jsonObject;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public ByteArrayOutputStream updateDataForProperty(int property) throws Exception {
        // Packets begin with the binary key and the property number. Property 9 carries the hidden
        // flag byte and property 1 carries the frame bytes. Any other property returns null, and
        // subclasses handle their own properties before falling back here.
        switch (property) {
            case 9:
                L.i("updateDataForProperty", property);
                final ByteArrayOutputStream hidden = new ByteArrayOutputStream();
                hidden.write(getBinaryKey());
                hidden.write(property);
                hidden.write(mHidden ? 1 : 0);
                return hidden;
            case 1:
                L.i("updateDataForProperty", property);
                final ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(getBinaryKey());
                frame.write(property);
                for (Integer i : mFrame.asList()) {
                    frame.write(i.byteValue());
                }
                return frame;
            default:
                return null;
        }
    }

    public static class Type {
        public static final int PAGE = DisplayElementType.WF_DISPLAY_ELEMENT_PAGE;
        public static final int RECT = DisplayElementType.WF_DISPLAY_ELEMENT_RECT;
        public static final int STRING = DisplayElementType.WF_DISPLAY_ELEMENT_STRING;
        /**
         * TIMER is a literal with no matching constant in DisplayElementType.
         */
        public static final int TIMER = 5;
        public static final int BITMAP = DisplayElementType.WF_DISPLAY_ELEMENT_BITMAP;

        public static final int INVALID = DisplayElementType.WF_DISPLAY_ELEMENT_INVALID;

        @TypeEnum
        public static int fromString(@Nullable String type) {
            if (type == null)
                return INVALID;

            if (type.equalsIgnoreCase("rect"))
                return RECT;

            if (type.equalsIgnoreCase("string"))
                return STRING;

            if (type.equalsIgnoreCase("bitmap"))
                return BITMAP;

            return INVALID;
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(
                value = {PAGE, RECT, STRING, TIMER, BITMAP, INVALID}
        )
        public @interface TypeEnum {
        }
    }

    @Nullable
    public static DisplayElement fromJson(@NonNull JSONObject jsonObject) {
        DisplayElement element = null;
        try {
            // Matching here is case-sensitive, unlike Type.fromString, and it also accepts
            // "group". A missing "type" throws JSONException and yields null. An unknown type is
            // logged and yields null without populating anything.
            final String className = jsonObject.getString("type");
            switch (className) {
                case "rect":
                    element = new DisplayElementRect();
                    break;
                case "string":
                    element = new DisplayElementString();
                    break;
                case "bitmap":
                    element = new DisplayElementBitmap();
                    break;
                case "group":
                    element = new DisplayElementGroup();
                    break;
                default:
                    L.e("fromJson unexpected class", className);
                    break;
            }
            if (element != null) {
                element.populateFromJson(jsonObject);
            }
            return element;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public String getCustom(String key) {
        return mCustom.get(key);
    }

    /**
     * @return true if we can edit this element
     */
    public boolean isEditable() {
        // Precedence is the element's own canEdit, then the parent group, then the parent page. An
        // element with no setting and no parents is editable. A child of a group that resolves to
        // false also returns false unless the child sets canEdit itself.
        if (mIsEditable != null) {
            // This supercedes any tree structure
            return mIsEditable;
        } else if (mParentGroup != null) {
            // If no setting on this element then search up the tree
            return mParentGroup.isEditable();
        } else if (mParentPage != null) {
            return mParentPage.isEditable();
        }
        return true;
    }
}
