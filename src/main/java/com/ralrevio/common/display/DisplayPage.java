/*
 * One page of a display layout: top-level elements (where groups hold further elements), buttons,
 * custom string pairs, a background bitmap, sound settings and flags.
 * binaryRepresentationForVersion writes a header and then each element of the flattened list from
 * getAllElements, so groups themselves never appear in the binary form. toJson instead writes the
 * top-level list, groups included. copy works through toJson and fromJson, so only JSON fields
 * survive; the bitmap, binary key, source, sound source and sound binary key are not carried over.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPage extends DisplayObject {

    private static final Logger L = new Logger("DisplayPage");

    /**
     * Replaced with a new value on every populateFromJson.
     */
    private DisplayButtonCfg mButtons = new DisplayButtonCfg();

    /**
     * Kept only in memory; neither the binary form nor JSON writes it.
     */
    private Bitmap mBitmap;

    @NonNull
    private Map<String, String> mCustom = new HashMap<>();

    @NonNull
    private final List<DisplayElement> mElements = new ArrayList<>();

    private boolean mHidden;

    /**
     * Set from JSON or by hydrate.
     */
    private int mPageIndex = 0;

    /**
     * This key and soundSource appear only in the binary form, and only for version 3 and later;
     * JSON carries only mSoundKey.
     */
    private int mSoundBinaryKey;
    private int soundSource;

    private String mSoundKey;

    private boolean mIsEditable = true;

    private String mComment;

    // -------------------------------------------------------------------------------

    // Page {
    // u8 type (0x01)
    // u8 binary key
    // u8 hidden
    // u8 num elements
    // u8 sound source (version 3 and later)
    // u8 sound binary key (version 3 and later)
    // elements [num elements]
    // }
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Flattened once, so the count written below and the element bytes that follow agree.
        List<DisplayElement> elements = getAllElements();

        os.write(1); // element type
        os.write(getBinaryKey());
        os.write(mHidden ? 1 : 0);
        // The count is a single byte, so above 255 elements only the low 8 bits are kept.
        os.write(elements.size());

        // Older versions get a four-byte header, and the element bytes follow it directly.
        if (version >= 3) {
            os.write(soundSource);
            os.write(mSoundBinaryKey);
        }

        for (DisplayElement el : elements) {
            byte[] bytes = el.binaryRepresentationForVersion(version);
            os.write(bytes);
        }

        return os.toByteArray();
    }

    /**
     * @return a copy of the page, made through its JSON form.
     */
    @NonNull
    public DisplayPage copy() {
        // Round-trips through JSON; if toJson fails and returns null, that null is passed on to
        // fromJson.
        return DisplayPage.fromJson(toJson());
    }

    // -------------------------------------------------------------------------------

    /**
     * @return list of sub-elements which respond to the specified key.
     */
    @NonNull
    public List<DisplayElement> findElementsWithUpdateKey(String key) {
        List<DisplayElement> elementsForKey = new ArrayList<>();
        for (DisplayElement el : getAllElements()) {
            // Calling equals on the argument means a null key throws, while elements whose update
            // key is null simply don't match.
            if (key.equals(el.getUpdateKey())) {
                elementsForKey.add(el);
            }
        }
        return elementsForKey;
    }

    @NonNull
    public List<DisplayElement> getAllElements() {
        // Flattens one level: the members of each top-level group take the group's place, in
        // order, and plain elements stay where they are. Example: [a, group(b, c), d] gives [a, b,
        // c, d].
        List<DisplayElement> all = new ArrayList<>();
        for (DisplayElement el : mElements) {
            if (el instanceof DisplayElementGroup) {
                DisplayElementGroup group = (DisplayElementGroup) el;
                all.addAll(group.getElements());
            } else {
                all.add(el);
            }
        }
        return all;
    }

    /**
     * @return the background image - or null if not set.
     */
    @Nullable
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Nullable
    public DisplayButtonCfg getButtonCfg() {
        return mButtons;
    }

    @Nullable
    public String getComment() {
        return mComment;
    }

    @Nullable
    public String getCustom(String key) {
        return mCustom.get(key);
    }

    /**
     * @return a copy of the top-level elements, groups included
     */
    @NonNull
    public List<DisplayElement> getElements() {
        return new ArrayList<>(mElements);
    }

    /**
     * @return list of sub-elements which respond to the specified key.
     * @deprecated see @DisplayPage#findElementsWithUpdateKey
     */
    @Deprecated
    public List<DisplayElement> getElementsForKey(String key) {
        return findElementsWithUpdateKey(key);
    }

    @NonNull
    public List<DisplayElementGroup> getGroups() {
        // Collects top-level groups only, in list order.
        List<DisplayElementGroup> groups = new ArrayList<>();
        for (DisplayElement el : mElements) {
            if (el instanceof DisplayElementGroup) {
                DisplayElementGroup group = (DisplayElementGroup) el;
                groups.add(group);
            }
        }
        return groups;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    @Nullable
    public String getSoundKey() {
        return mSoundKey;
    }

    public boolean isEditable() {
        return mIsEditable;
    }

    public boolean isHidden() {
        return mHidden;
    }

    @Override
    public void populateFromJson(@NonNull JSONObject json) {
        // The key is loaded first by the base class. The rest can stop part way on a
        // JSONException, and fields set before that point keep their new values.
        super.populateFromJson(json);

        try {
            mButtons = DisplayJsonHelper.buttons(json);
            // The current map is passed as the third argument to DisplayJsonHelper.queryMap.
            mCustom = DisplayJsonHelper.queryMap(json, "custom", mCustom);
            mHidden = JsonHelper.bool(json, "hidden", false);
            // A missing comment or soundKey becomes "", whereas on a fresh page these fields start
            // as null.
            mComment = json.optString("comment", "");
            mPageIndex = json.optInt("pageIndex", 0);
            mSoundKey = json.optString("soundKey", "");
            mIsEditable = JsonHelper.bool(json, "canEdit", true);

            // Elements are appended to the existing list, so loading into a page that already has
            // elements keeps the old ones.
            if (json.has("elements")) {
                JSONArray arr = json.getJSONArray("elements");
                int nArr = arr.length();
                for (int ii = 0; ii < nArr; ii++) {
                    DisplayElement element = DisplayElement.fromJson(arr.getJSONObject(ii));
                    if (element != null) {
                        mElements.add(element);
                    } else {
                        // Elements that fail to parse are skipped, so every later element moves up
                        // one place in the list.
                        L.e("populateFromJson failed to parse element index", ii);
                    }
                }
            }
        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------------

    @NonNull
    public DisplayPage setBitmap(@Nullable Bitmap bitmap) {
        this.mBitmap = bitmap;
        return this;
    }

    @NonNull
    public DisplayPage setComment(String comment) {
        this.mComment = comment;
        return this;
    }

    /**
     * @param value if null, this will remove the value
     */
    @NonNull
    public DisplayPage setCustom(String key, String value) {
        // A null value removes the key, and removing a key that is absent is not an error.
        if (value != null) {
            mCustom.put(key, value);
        } else {
            mCustom.remove(key);
        }
        return this;
    }

    @NonNull
    public DisplayPage setHidden(boolean hidden) {
        this.mHidden = hidden;
        return this;
    }

    @NonNull
    public DisplayPage setSoundBinaryKey(int soundBinaryKey) {
        this.mSoundBinaryKey = soundBinaryKey;
        return this;
    }

    @NonNull
    public DisplayPage setSoundSource(int soundSource) {
        this.soundSource = soundSource;
        return this;
    }

    @Nullable
    @Override
    public JSONObject toJson() {
        // Returns null on JSONException rather than throwing.
        try {
            JSONObject json = super.toJson();

            json.put("buttons", mButtons.toJson());
            json.put("custom", DisplayJsonHelper.mapToJson(mCustom));

            JSONArray elements = new JSONArray();
            // Writes top-level elements with groups included, unlike the flattened binary form.
            for (DisplayElement el : mElements) {
                elements.put(el.toJson());
            }
            json.put("elements", elements);

            json.put("hidden", mHidden);
            json.put("comment", mComment);

            json.put("pageIndex", mPageIndex);
            json.put("soundKey", mSoundKey);
            json.put("canEdit", mIsEditable);
            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // ------------------------- Internal methods ------------------------

    @NonNull
    DisplayPage hydrate(int pageIndex) {
        // Package-private; it overwrites whatever index JSON set.
        mPageIndex = pageIndex;
        return this;
    }

    // -------------------------------------------------------------------------------

    public static DisplayPage fromJson(@NonNull JSONObject json) {
        DisplayPage obj = new DisplayPage();
        obj.populateFromJson(json);
        return obj;
    }

    @Nullable
    public static DisplayPage fromJson(@NonNull String json) {
        // Returns null when the text does not parse as a JSON object.
        try {
            return DisplayPage.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            L.e("fromJson (string) " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayPage [pageIndex=" + mPageIndex + "]";
    }

}
