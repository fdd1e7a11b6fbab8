package com.ralrevio.common.display;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing all information necessary to draw a display.
 */
public class DisplayConfiguration {

    private static final Logger L = new Logger("DisplayConfiguration");

    /**
     * Written as the sound binary key of a page whose sound key matches neither a system sound nor
     * a global sound. It has the same value as DisplayDataSource.INVALID.
     */
    private static final int WF_DISPLAY_INVALID_KEY = 0xFF;

    private @NonNull DisplayButtonCfg buttons = new DisplayButtonCfg();

    private Map<String, String> custom = new HashMap<>();

    private String id;

    private @NonNull String name = "";

    /**
     * After every hydrate() the visible pages come first and the hidden pages follow, each group
     * keeping its relative order.
     */
    private final @NonNull List<DisplayPage> pages = new ArrayList<>();

    private final @NonNull List<DisplayObject> sounds = new ArrayList<>();

    private final @NonNull List<DisplayObject> strings = new ArrayList<>();

    /**
     * Rebuilt by hydrate() from pages. It is never edited on its own.
     */
    private final @NonNull List<DisplayPage> visiblePages = new ArrayList<>();

    public DisplayConfiguration() {
    }

    public DisplayConfiguration(String id) {
        this.id = id;
    }

    /**
     * Will hydrate the display.  This include fixing the index of pages and elements and their keys
     *
     * @param newpage
     */
    public void addPage(DisplayPage newpage) {
        L.d("addPage");

        // Equality is by equals(). A duplicate always throws, because this is an explicit throw
        // and not an assert statement.
        if (pages.contains(newpage))
            throw new AssertionError("Page already exists. Duplicates not permitted");
        pages.add(newpage);

        hydrate();
    }

    /**
     * Binary representation of the configuration for the given version.
     *
     * @param version
     * @return
     * @throws Exception
     */
    public byte[] binaryRepresentationForVersion(final int version) throws Exception {
        byte[] result;
        L.i("binaryRepresentationForVersion", version);
        // Versions 1 and 2 share one layout. Any version other than 1 or 2 gets the version 3
        // layout, and its own number is written as the first byte.
        switch (version) {
            case 1:
            case 2:
                // Binary keys are reassigned on every call, so they follow the current page order.
                assignBinaryKeysForVersion1or2();
                result = binaryRepresentationForVersion1or2(version);
                break;
            case 3:
                assignBinaryKeysForVersion3orHigher();
                result = binaryRepresentationForVersion3(version);
                break;
            default:
                L.e("binaryRepresentationForVersion unrecognized version", version, "Using version3");
                assignBinaryKeysForVersion3orHigher();
                result = binaryRepresentationForVersion3(version);
                break;
        }
        return result;
    }

    /**
     * Clear the display of all content.
     */
    public void clearPages() {
        L.d("clearPages");
        pages.clear();

        hydrate();
    }

    /**
     * Clear visible pages.
     */
    public void clearVisiblePages() {
        L.d("clearVisiblePages");
        // Iterates the separate visible list, so removing from pages here does not disturb the
        // loop. Hidden pages are kept.
        for (DisplayPage dp : getVisiblePages())
            pages.remove(dp);

        hydrate();
    }

    /**
     * Fetch a list of all elements with matching key (element which is bound to a certain value will all have the
     * same key, thus you should expect to possibly receive a list back.
     *
     * @param key
     */
    public List<DisplayElement> findElementsWithUpdateKey(final String key) {
        List<DisplayElement> result = new ArrayList<>();
        for (DisplayPage p : pages) {
            result.addAll(p.findElementsWithUpdateKey(key));
        }
        return result;
    }

    /**
     * Return the button configuration for this display.
     *
     * @return DisplayButtonCfg
     */
    public @NonNull DisplayButtonCfg getButtonCfg() {
        return this.buttons;
    }

    /**
     * Get a custom value.
     *
     * @param key
     * @return
     */
    public String getCustom(final String key) {
        return custom.get(key);
    }

    /**
     * Sound with the given key, or a system sound for that key if none is defined.
     *
     * @param key
     * @return
     */
    public DisplaySound getDisplaySound(final String key) {
        for (DisplayObject dobj : sounds) {
            // The first match wins, and the stored object itself is returned.
            if (dobj.getKey().equals(key))
                return (DisplaySound)dobj;
        }

        // The fallback is built fresh on each call and is not added to sounds.
        Integer systemKey = DisplaySystemSoundKey.fromString(key);
        DisplaySound ds = new DisplaySound();
        ds.setSource(DisplayDataSource.SYSTEM);
        ds.setBinaryKey(systemKey);
        return ds;
    }

    /**
     * Same as findElementsWithUpdateKey.
     *
     * @param key
     * @return
     */
    @Deprecated
    public List<DisplayElement> getElementsForKey(final String key) {
        return findElementsWithUpdateKey(key);
    }

    /**
     * Get a list of pages which are marked as "hidden".
     *
     * @return
     */
    public List<DisplayPage> getHiddenPages() {
        List<DisplayPage> result = new ArrayList<>();

        for (DisplayPage pg : pages) {
            if (pg.isHidden())
                result.add(pg);
        }

        return result;
    }

    /**
     * String ID of the configuration.
     *
     * @return
     */
    public @NonNull String getId() {
        // A null id is reported as an empty string.
        return id != null ? id : "";
    }

    /**
     * Name of the configuration.
     *
     * @return
     */
    public @NonNull String getName() {
        return this.name;
    }

    /**
     * Get a page by index.
     *
     * @param index starting with 0.
     * @return
     */
    public DisplayPage getPage(final int index) {
        // An index outside 0..size-1, negative included, is logged and yields null instead of
        // throwing.
        try {
            return pages.get(index);
        } catch (IndexOutOfBoundsException ex) {
            L.e("getPage", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * For the given pageKey, return it's object.
     *
     * @param pageKey
     * @return
     */
    public @Nullable DisplayPage getPage(final String pageKey) {
        for (DisplayPage pg : pages) {
            if (pg.getKey().equals(pageKey))
                return pg;
        }
        return null;
    }

    /**
     * Total number of pages in the configuration, hidden pages included.
     *
     * @return
     */
    public int getPageCount() {
        return pages.size();
    }

    /**
     * List of all pages, both visible and those marked hidden.
     *
     * @return
     */
    public @NonNull List<DisplayPage> getPages() {
        // This is the live list. Edits made through it skip hydrate(), so visible pages and
        // indexes are stale until the next mutating call.
        return this.pages;
    }

    /**
     * A list of pages which do NOT have "hidden" set to true.
     *
     * @return
     */
    public @NonNull List<DisplayPage> getVisiblePages() {
        return this.visiblePages;
    }

    /**
     * Insert a page, all page indexes after this get shifted down by one.
     *
     * @param newpage
     * @param index
     */
    public void insertPage(DisplayPage newpage, final int index) {
        L.d("insertPage", index);

        if (pages.contains(newpage))
            throw new AssertionError("Page already exists. Duplicates not permitted");
        // The index counts positions in pages, where hidden pages sit last. hydrate() then moves a
        // visible page inserted among hidden ones ahead of them.
        pages.add(index, newpage);

        hydrate();
    }

    /**
     * Move a page to a new index in the list.
     *
     * @param page
     * @param index
     * @return
     */
    public boolean movePage(DisplayPage page, final int index) {
        L.d("movePage", page, index);

        // Removal happens before insertion, so the index counts positions without the page. Moving
        // A to 2 in [A,B,C,D] gives [B,C,A,D].
        if (pages.contains(page)) {
            pages.remove(page);
            pages.add(index, page);

            hydrate();
            return true;
        }
        L.e("movePage page not found", page);
        return false;
    }

    /**
     * Populate from a JSON object.
     *
     * @param json
     */
    public void populateFromJson(final JSONObject json) {
        // Pages, strings and sounds are appended to the existing lists, while buttons, id, name
        // and custom are replaced. A JSON error stops parsing at that point: entries read so far
        // stay, hydrate() is not run, and nothing reaches the caller.
        try {
            this.buttons = DisplayJsonHelper.buttons(json);
            // A missing id or name becomes an empty string.
            this.id = json.optString("id", "");
            this.name = json.optString("name", "");
            this.custom = DisplayJsonHelper.queryMap(json, "custom", this.custom);

            if (json.has("pages")) {
                JSONArray array = json.getJSONArray("pages");
                final int num = array.length();
                for (int i = 0; i < num; i++) {
                    final JSONObject j = array.getJSONObject(i);
                    DisplayPage dp = DisplayPage.fromJson(j);
                    // One page that fails to parse aborts the rest of the load.
                    if (dp != null) {
                        pages.add(dp);
                    } else {
                        throw new JSONException("fromJson DisplayPage.fromJson FAILED");
                    }
                }
            }

            if (json.has("strings")) {
                JSONArray array = json.getJSONArray("strings");
                final int num = array.length();
                for (int i = 0; i < num; i++) {
                    final JSONObject j = array.getJSONObject(i);
                    DisplayGlobalString ds = DisplayGlobalString.fromJson(j);
                    this.strings.add(ds);
                }
            }

            if (json.has("sounds")) {
                JSONArray array = json.getJSONArray("sounds");
                final int num = array.length();
                for (int i = 0; i < num; i++) {
                    final JSONObject j = array.getJSONObject(i);
                    DisplaySound ds = DisplaySound.fromJson(j);
                    this.sounds.add(ds);
                }
            }

            hydrate();
        } catch (JSONException ex) {
            L.e("populateFromJson " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Remove a page.
     *
     * @param page
     */
    public void removePage(DisplayPage page) {
        // A page that is not present leaves the list unchanged, but hydrate() still runs.
        L.d("removePage", page.getPageIndex());

        pages.remove(page);
        hydrate();
    }

    /**
     * Remove a page indicated by index.
     *
     * @param index
     */
    public void removePage(final int index) {
        L.d("removePage", index);
        // The int parameter selects List.remove(int), so this removes by position, counted with
        // hidden pages last.
        pages.remove(index);
        hydrate();
    }

    /**
     * Sets custom value.
     *
     * @param key
     * @param value set to null, this will remove this key
     * @return
     */
    public DisplayConfiguration setCustom(final String key, final String value) {
        // A null value removes the key, so getCustom returns null both for missing and for removed
        // keys.
        if (value != null)
            this.custom.put(key, value);
        else
            this.custom.remove(key);
        return this;
    }

    /**
     * Sets the string ID of the configuration.
     *
     * @param id
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * User assigned name to configuration.
     *
     * @param name
     * @return
     */
    public DisplayConfiguration setName(final String name) {
        this.name = name;
        return this;
    }

    public boolean setPageHidden(final int index, final boolean hide) {
        DisplayPage page = getPage(index);
        if (page != null) {
            // hydrate() runs only when the flag changes. True is returned even when nothing
            // changed. Once hydrate() moves the page, the same index may name a different page.
            if (page.isHidden() != hide) {
                page.setHidden(hide);
                hydrate();
            }
            return true;
        }
        L.e("setPageHidden page not found", index);
        return false;
    }

    /**
     * Convert DisplayConfiguration to a json object.
     *
     * @return the json object, or null on failure
     */
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("buttons", this.buttons.toJson());
            // With org.json, putting a null id removes the key, so a configuration without an id
            // is written with no "id" entry.
            json.put("id", this.id);
            json.put("name", this.name);

            JSONArray array = new JSONArray();
            for (DisplayPage page : this.pages)
                array.put(page.toJson());
            json.put("pages", array);

            JSONArray array2 = new JSONArray();
            for (DisplayObject obj : this.strings)
                array2.put(obj.toJson());
            json.put("strings", array2);

            JSONArray array3 = new JSONArray();
            for (DisplayObject obj : this.sounds) {
                array3.put(obj.toJson());
            }
            json.put("sounds", array3);

            JSONObject jCustom = new JSONObject();
            for (Map.Entry<String, String> entry : this.custom.entrySet()) {
                jCustom.put(entry.getKey(), entry.getValue());
            }
            json.put("custom", jCustom);

        } catch (JSONException ex) {
            L.e("toJson " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Return string representation of this DisplayConfiguration.
     *
     * @return
     */
    public String toJsonStr() {
        String str = toJson().toString();
        return str;
    }

    /**
     * Returning map with key = key of string or sound and value = binaryKey.
     *
     * @param section 1 for sounds, 2 for strings
     * @return
     */
    private Map<String, Integer> assignBinaryKeysForSection(final int section) {
        // Section 1 is sounds and section 2 is strings. Sections 0, 3 and 4 always throw.
        List<DisplayObject> dos = null;
        switch (section) {
            case 0:
            case 3:
            case 4:
                throw new AssertionError(DisplaySection.toString(section));
            case 1: // sounds
                dos = this.sounds;
                break;
            case 2: // strings
                dos = this.strings;
                break;
            default:
                break;
        }
        final Map<String, Integer> uniqueKeysForStringsAndSounds = new HashMap<>();
        // Global keys are numbered per section from 1, counting only distinct non-system keys.
        // Strings "a", "b", "a" get 1, 2, 1.
        Integer binaryKey = 1; // Strings and sounds are assigned their numbers starting here.
        for (DisplayObject dobj : dos) {
            // If you are not a system object, you should have a 0 index lookup
            // determine the lookup based on the section.
            Integer lookup = null;
            switch (section) {
                case 0:
                case 3:
                case 4:
                    throw new AssertionError(DisplaySection.toString(section));
                case 1: // sounds
                    lookup = DisplaySystemSoundKey.fromString(dobj.getKey());
                    break;
                case 2: // strings
                    lookup = DisplaySystemStringKey.fromString(dobj.getKey());
                    break;
                default:
                    break;
            }
            // A positive lookup marks a system object, which uses up no global number.
            if (lookup > 0) {
                dobj.setSource(DisplayDataSource.SYSTEM);
                dobj.setBinaryKey(lookup);
            } else {
                // We are a global lookup string.
                // Check uniqueness
                Integer binaryValue = uniqueKeysForStringsAndSounds.get(dobj.getKey());
                if (binaryValue != null) {
                    // We have already used - get the value.
                    dobj.setSource(DisplayDataSource.GLOBAL);
                    dobj.setBinaryKey(binaryValue);
                } else {
                    dobj.setSource(DisplayDataSource.GLOBAL);
                    dobj.setBinaryKey(binaryKey);

                    // The returned map holds only global keys. The page loop uses it to resolve
                    // page sounds and string elements.
                    uniqueKeysForStringsAndSounds.put(dobj.getKey(), dobj.getBinaryKey());
                    binaryKey++;
                }
            }
        }
        return uniqueKeysForStringsAndSounds;
    }

    /**
     * Assign a key to all pages and elements.
     */
    private void assignBinaryKeysForVersion1or2() {
        // Pages are numbered from 0, and element numbering restarts at 0 on each page in
        // getAllElements() order.
        byte binaryKeyPage = 0;
        for (DisplayPage page : pages) {
            page.setBinaryKey(binaryKeyPage++);
            byte binaryKeyElement = 0;
            for (DisplayElement element : page.getAllElements()) {
                element.setBinaryKey(binaryKeyElement++);
            }
        }
    }

    /**
     * Using page or element key and checking for system keys, assign binary values.
     */
    private void assignBinaryKeysForVersion3orHigher() {
        // Both sections are assigned before the page loop, which looks up their maps.
        Map<String, Integer> uniqueKeysForStrings = assignBinaryKeysForSection(2);
        Map<String, Integer> uniqueKeysForSounds = assignBinaryKeysForSection(1);

        // The final assigning of indices.
        Integer binaryKey = 0;
        for (DisplayPage page : pages) {
            page.setBinaryKey(binaryKey++);

            // The sound key
            Integer lookup = DisplaySystemSoundKey.fromString(page.getSoundKey());
            // Zero means the key is not a system sound.
            if (lookup != 0) {
                page.setSoundSource(DisplayDataSource.SYSTEM);
                page.setSoundBinaryKey(lookup);
            } else {
                // Not a system sound
                Integer binaryValue = uniqueKeysForSounds.get(page.getSoundKey());
                if (binaryValue != null) {
                    page.setSoundSource(DisplayDataSource.GLOBAL);
                    page.setSoundBinaryKey(binaryValue);
                } else {
                    // No match, so the sound is marked invalid.
                    page.setSoundSource(DisplayDataSource.INVALID);
                    page.setSoundBinaryKey(WF_DISPLAY_INVALID_KEY);
                }
            }

            // Page and global and system strings are unique per element - so this
            // binary key is used only when we are not a system string type and
            // have no global string lookup.
            Integer elementBinaryKey = 0;
            for (DisplayElement element : page.getAllElements()) {
                lookup = DisplaySystemStringKey.fromString(element.getKey());
                if (lookup != 0) {
                    // System lookup exists
                    element.setSource(DisplayDataSource.SYSTEM);
                    element.setBinaryKey(lookup);
                } else {
                    // Global lookup only for strings
                    if (element instanceof DisplayElementString)
                        lookup = uniqueKeysForStrings.get(element.getKey());
                    else
                        lookup = null;

                    if (lookup != null) {
                        // We have a uniqueKey string lookup - set it and continue.
                        element.setSource(DisplayDataSource.GLOBAL);
                        element.setBinaryKey(lookup);
                    } else {
                        // Exhausted all other search options assume the string is
                        // going to be a page local string.
                        element.setSource(DisplayDataSource.DEFAULT);
                        element.setBinaryKey(elementBinaryKey++);
                    }
                }
            }
        }
    }

    /**
     * The section layout is one byte of section id, then a uint16 LE byte length, then a uint16 LE
     * entry count, then the entries. Two strings of 5 and 7 bytes give 02, 0C 00, 02 00 and then
     * 12 bytes. An absent or empty list writes nothing, not even the header.
     */
    private byte[] binaryRepresenstationForSection(final int section, final int version) throws Exception {
        List<DisplayObject> dos = null;
        switch (section) {
            case 1: // sounds
                dos = this.sounds;
                break;
            case 2: // strings
                dos = this.strings;
                break;
            default:
                break;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (dos != null && !dos.isEmpty()) {
            int entries = 0;
            ByteArrayOutputStream tempbaos = new ByteArrayOutputStream();
            for (DisplayObject dobj : dos) {
                byte[] binaryRepresentation = dobj.binaryRepresentationForVersion(version);
                // Objects with no binary form are left out of both the count and the length.
                if (binaryRepresentation != null) {
                    entries++;
                    tempbaos.write(binaryRepresentation);
                }
            }
            // write the ID
            baos.write(section);

            // Compute the length of the section and put out the number of entries.
            // Finally put out the array we built.
            baos.write(Encode.uint16_LE(tempbaos.size()));
            baos.write(Encode.uint16_LE(entries));
            baos.write(tempbaos.toByteArray());
        }
        byte[] result = baos.toByteArray();

        return result;
    }

    /**
     * Generated the binary string packet that will be sent to the display.
     *
     * @param version
     * @return
     * @throws Exception
     */
    private @NonNull byte[] binaryRepresentationForVersion1or2(final int version) throws Exception {
        // Layout: a byte 1, the id length, the id bytes, then 4 and the button codes for masks 1,
        // 2, 4 and 8, then the page count and the pages. ByteArrayOutputStream.write(int) keeps
        // only the low 8 bits, so lengths and counts must stay within 0..255.
        byte[] idBin = getId().getBytes();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(1);
        baos.write(idBin.length);
        baos.write(idBin);
        // Button count followed by the button codes
        baos.write(4);
        baos.write(buttons.getCode(1));
        baos.write(buttons.getCode(2));
        baos.write(buttons.getCode(4));
        baos.write(buttons.getCode(8));
        baos.write(pages.size());
        for (DisplayPage page : this.pages) {
            byte[] binaryRepresentation = page.binaryRepresentationForVersion(version);
            baos.write(binaryRepresentation);
        }
        byte[] result = baos.toByteArray();

        return result;
    }

    /**
     * Generated the binary string packet that will be sent to the display.
     *
     * @param version
     * @return
     * @throws Exception
     */
    private byte[] binaryRepresentationForVersion3(final int version) throws Exception {
        L.d("binaryRepresentationForVersion3");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Here the first byte is the requested version itself, not a fixed 1.
        baos.write(version);
        byte[] idBin = getId().getBytes();
        baos.write(idBin.length);
        baos.write(idBin);

        // Button count followed by the button codes
        int sectionCount = 5;
        baos.write(sectionCount);

        baos.write(buttons.getCode(1));
        baos.write(buttons.getCode(2));
        baos.write(buttons.getCode(4));
        baos.write(buttons.getCode(8));
        baos.write(buttons.getCode(16));

        baos.write(pages.size());
        L.i("binaryRepresentationForVersion3 PAGE#", byteToHexString((byte)pages.size()));
        for (DisplayPage page : this.pages) {
            byte[] binaryRepresentation = page.binaryRepresentationForVersion(version);
            baos.write(binaryRepresentation);
        }
        // The order after the pages is fixed: strings (section 2), then sounds (section 1), then
        // section 4.
        byte[] binaryStrings = binaryRepresenstationForSection(2, version);
        baos.write(binaryStrings);

        byte[] binarySounds = binaryRepresenstationForSection(1, version);
        baos.write(binarySounds);

        byte[] binaryCustom = binaryRepresenstationForSection(4, version);

        baos.write(binaryCustom);
        byte[] result = baos.toByteArray();
        return result;
    }

    /**
     * During operations, then hydrate the structure.  Create key's for elements, pages and set the visible pages.
     */
    private void hydrate() {
        L.v("hydrate");

        // Page indexes run from 0 over all pages. Element indexes run across the whole
        // configuration and do not restart per page. Group children take the numbers right after
        // their group: A, then G with two children, then B gives A=0, G=1, children 2 and 3, B=4,
        // and the next page continues at 5.
        if (pages != null) {
            visiblePages.clear();
            List<DisplayPage> hidden = new ArrayList<>();
            for (DisplayPage pg : pages) {
                if (pg.isHidden()) {
                    hidden.add(pg);
                } else {
                    visiblePages.add(pg);
                }
            }

            // Reorders in place, so any reference obtained from getPages() sees the new order.
            pages.clear();
            pages.addAll(visiblePages);
            pages.addAll(hidden);

            int pageIndex = 0;
            int elementIndex = 0;
            for (DisplayPage pg : pages) {
                pg.hydrate(pageIndex++);

                for (DisplayElement elem : pg.getElements()) {
                    elem.hydrate(elementIndex++, pg, null);
                    if (elem instanceof DisplayElementGroup) {
                        int groupElementIndex = elementIndex;
                        DisplayElementGroup group = (DisplayElementGroup)elem;
                        for (DisplayElement groupElement : group.getElements()) {
                            groupElement.hydrate(groupElementIndex++, pg, group);
                            elementIndex++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Instantiate the DisplayConfiguration from a file.  Open the file, JSON encoded and return an instance.
     *
     * @param file
     * @return
     */
    public static DisplayConfiguration fromFile(final File file) {
        DisplayConfiguration rtn = null;
        L.d("fromFile");
        try {
            // A missing file yields null. The opened stream goes to fromStream.
            final FileInputStream fis = new FileInputStream(file);
            rtn = fromStream(fis);
        } catch (FileNotFoundException ex) {
            L.e("fromFile", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
        return rtn;
    }

    /**
     * Create from a JSONObject.
     *
     * @param json
     * @return
     */
    public static DisplayConfiguration fromJson(final JSONObject json) {
        // Never returns null. A JSON error inside leaves a partly filled configuration.
        DisplayConfiguration display = new DisplayConfiguration();
        display.populateFromJson(json);
        return display;
    }

    /**
     * Create from a JSON encoded string.
     *
     * @param jsonStr
     * @return
     */
    public static @Nullable DisplayConfiguration fromJson(final String jsonStr) {
        L.d("fromJsonString");
        try {
            // Null comes back only when jsonStr is not a JSON object. Errors in its content are
            // absorbed by populateFromJson.
            DisplayConfiguration display = fromJson(new JSONObject(jsonStr));
            return display;
        } catch (JSONException ex) {
            L.e("fromJsonString " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Create a DisplayConfiguration from a raw resource.
     *
     * @param res
     * @param id
     * @return
     */
    public static @Nullable DisplayConfiguration fromRawResource(@NonNull Resources res, int id) {
        InputStream inputStream = res.openRawResource(id);
        if (inputStream == null) {
            return null;
        }
        DisplayConfiguration dc = fromStream(inputStream);
        try {
            // A failure to close is ignored once parsing is done.
            inputStream.close();
        } catch (IOException ex) {
        }
        return dc;
    }

    /**
     * Can open a stream, JSON and return DisplayConfiguration instance.
     *
     * @param is
     * @return
     */
    public static @Nullable DisplayConfiguration fromStream(final @NonNull InputStream is) {
        L.d("fromSteam");

        try {
            // Decoded with the platform default charset.
            final InputStreamReader isr = new InputStreamReader(is);
            final StringBuilder sb = new StringBuilder();
            final BufferedReader br = new BufferedReader(isr);
            String read;
            // readLine() drops line breaks and adds no separator, so two tokens split only by a
            // newline would run together.
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
            final String jsonStr = sb.toString();
            return fromJson(jsonStr);
        } catch (IOException ex) {
            L.e("fromStream " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    private static @NonNull String bytesToHexString(byte[] input) {
        // Null input gives the text "null". Each byte is followed by a space, so 0x0A, 0xFF gives
        // "0A FF ".
        if (input != null) {
            StringBuilder str = new StringBuilder();
            for (byte b : input) {
                str.append(byteToHexString(b)).append(" ");
            }
            return str.toString();
        }
        return "null";
    }

    private static @NonNull String byteToHexString(byte b) {
        // A negative byte prints as its unsigned value, so (byte)0xFF gives "FF".
        return String.format("%02X", b);
    }

    @Override
    public String toString() {
        return "DisplayConfiguration [id=" + id + ", pages=" + pages.size() + "]";
    }

}
