package com.ralrevio.common.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Wraps one named SharedPreferences file. Each put method writes only when the key is missing or
 * its stored value differs, and returns whether it wrote. Writes use apply, so they reach disk
 * asynchronously.
 */
public class Prefs {

    /**
     * Counter incremented with every string set write, see putStringSetWithHack
     */
    @NonNull
    private static final String PREFS_SET_UPDATE_COUNTER = "#PrefsSetUpdateCounter#";

    @NonNull
    private static final Logger L = new Logger("Prefs");

    @NonNull
    private final Context context;

    @NonNull
    private final SharedPreferences prefs;

    @NonNull
    private final String name;

    public Prefs(@NonNull Context context,
                 @NonNull String name) {
        this.context = context;
        this.name = name;
        // The load time and record count are used only for the verbose log.
        long dbStartMs = TimePeriod.upTimeMs();
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        L.v("Prefs", name, prefs.getAll().size(), "records took", TimePeriod.upTimeElapsedMs(dbStartMs), "ms");
    }

    public boolean clearAll() {
        // The return value says whether anything was stored before clearing, and the set update
        // counter counts as a record.
        final boolean hasRecords = prefs.getAll().size() > 0;

        if (hasRecords) {
            final Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }

        return hasRecords;
    }

    /**
     * clears all the prefs and DELETES the xml prefs file and .bak file
     */
    @SuppressLint("ApplySharedPref")
    public boolean clearAllAndDelete() {
        final boolean hasRecords = prefs.getAll().size() > 0;

        if (hasRecords) {
            final Editor editor = prefs.edit();
            editor.clear();
            // commit writes synchronously, so the cleared contents are on disk before the files
            // are deleted below and no pending write lands afterwards.
            editor.commit(); // Always written
        }

        // Either file may be absent. getFile then returns null and that deletion is skipped.
        File xml = getFile(true);
        if (xml != null) {
            boolean delete = xml.delete();
            L.ve(delete, "clearAllAndDelete delete", xml, ToString.ok(delete));
        }

        File bak = getFile(false);
        if (bak != null) {
            boolean delete = bak.delete();
            L.ve(delete, "clearAllAndDelete delete", bak, ToString.ok(delete));
        }

        return hasRecords;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @NonNull
    public Map<String, ?> getAll() {
        final Map<String, ?> all = prefs.getAll();
        if (all == null) {
            return new HashMap<>();
        } else {
            return all;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    @NonNull
    public byte[] getByteArray(@NonNull String key, @NonNull byte[] defValue) {
        byte[] byteArray = getByteArray(key);
        return (byteArray != null) ? byteArray : defValue;
    }

    @Nullable
    public byte[] getByteArray(@NonNull String key) {
        // Byte arrays are stored as a JSON array string of signed values, in the form written by
        // putByteArray.
        String json = prefs.getString(key, null);
        if (json == null)
            return null;

        try {
            JSONArray jArray = new JSONArray(json);

            int size = jArray.length();
            byte[] array = new byte[size];
            for (int i = 0; i < size; i++) {
                Integer value = (Integer) jArray.get(i);
                // byteValue keeps the low 8 bits, so a stored -1 comes back as 0xFF.
                array[i] = value.byteValue();
            }
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getCount() {
        // This counts every key, including the set update counter once any set has been written.
        return prefs.getAll().size();
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    @Nullable
    public List<Integer> getIntegerList(@NonNull String key) {
        String json = prefs.getString(key, null);
        if (json == null)
            return null;

        try {
            JSONArray jArray = new JSONArray(json);

            int size = jArray.length();
            List<Integer> array = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                array.add((Integer) jArray.get(i));
            }
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public List<Integer> getIntegerListNonNull(@NonNull String key) {
        List<Integer> integerList = getIntegerList(key);
        return (integerList != null) ? integerList : new ArrayList<>();
    }

    /**
     * Get a set of Integers
     *
     * @param key identitifier
     * @return Null Safe Set
     */
    @NonNull
    public Set<Integer> getIntegerSet(@NonNull String key) {
        // Entries are stored as decimal strings. Entries that do not parse are logged and skipped
        // rather than failing the whole read.
        final Set<String> sStringSet = prefs.getStringSet(key, null);
        if (sStringSet == null)
            return new HashSet<>();

        Set<Integer> res = new HashSet<>();
        for (String s : sStringSet) {
            Integer i = Convert.toInt(s);
            if (i != null) {
                res.add(i);
            } else {
                L.e("getIntegerSet not an int", s);
            }
        }
        return res;
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    @NonNull
    public SharedPreferences getPrefs() {
        return prefs;
    }

    @NonNull
    public String getString(@NonNull String key, @NonNull String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Nullable
    public String getString(@NonNull String key) {
        return prefs.getString(key, null);
    }

    /**
     * Reconstitutes a StringSet instance from kv store.
     *
     * @param key Key to retrive StringSet from kv storage.
     * @return The StringSet matching key. An empty Set if key is not in kv storage.
     */
    @NonNull
    public Set<String> getStringSet(@NonNull String key) {
        Set<String> saved = prefs.getStringSet(key, null);
        if (saved != null) {
            return new HashSet<>(saved); // Copy, so the stored set is not modified by callers
        } else {
            return new HashSet<>();
        }
    }

    /**
     * @return copy of all keys, including the internal set update counter.
     */
    @NonNull
    public Set<String> keySet() {
        return new HashSet<>(prefs.getAll().keySet());
    }

    public boolean putBoolean(@NonNull String key, boolean value) {
        // A missing key always counts as a change, so putting false for an absent key still writes
        // it.
        boolean changed = !contains(key) || getBoolean(key, false) != value;

        if (changed) {
            final Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }

        return changed;
    }

    public boolean putByteArray(@NonNull String key, @NonNull byte[] array) {
        final JSONArray jArray = new JSONArray();
        for (byte b : array) {
            // Bytes go in as signed ints, so {0x01, 0xFF} becomes "[1,-1]".
            jArray.put(b);
        }

        final String json = jArray.toString();

        return putString(key, json);
    }

    public boolean putFloat(@NonNull String key, float value) {
        // NaN never equals itself, so the change check below would treat every put of it as a
        // change.
        if (Float.isNaN(value)) {
            L.e("putFloat cannot store NaN in prefs", key);
            return false;
        }

        boolean changed = !contains(key) || getFloat(key, 0) != value;

        if (changed) {
            final Editor editor = prefs.edit();
            editor.putFloat(key, value);
            editor.apply();
        }

        return changed;
    }

    public boolean putInt(@NonNull String key, int value) {
        boolean changed = !contains(key) || getInt(key, 0) != value;

        if (changed) {
            final Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }

        return changed;
    }

    public boolean putIntegerList(@NonNull String key,
                                  @NonNull List<Integer> array) {
        final JSONArray jArray = new JSONArray();
        for (Integer i : array) {
            // intValue unboxes each element, so the list must not hold null.
            jArray.put(i.intValue());
        }

        final String json = jArray.toString();

        return putString(key, json);
    }

    /**
     * Persist a Set of Integers
     *
     * @param key     Key to use for persisting string Set
     * @param newVals set of Integers to store
     */
    public boolean putIntegerSet(@NonNull String key, @NonNull Set<Integer> newVals) {
        final Set<String> newStringSetVals = new HashSet<>();

        for (Integer i : newVals) {
            // The values are stored as decimal strings and read back by getIntegerSet.
            newStringSetVals.add(i + "");
        }

        return putStringSet(key, newStringSetVals);
    }

    public boolean putLong(@NonNull String key, long value) {
        boolean changed = !contains(key) || getLong(key, 0) != value;

        if (changed) {
            final Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }

        return changed;
    }

    /**
     * Writes the specified string to the key/value storage at the specified key.
     *
     * @param key key reference for value in key/value storage.
     * @param value String to store in key/value storage.
     * @return True if the value changed and was written, false if it was already stored.
     */
    public boolean putString(@NonNull String key, @NonNull String value) {
        boolean changed = !contains(key) || !getString(key, "").equals(value);

        if (changed) {
            final Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        }

        return changed;
    }

    public boolean putStringSet(@NonNull String name, @NonNull Set<String> newVals) {
        // getStringSet returns a copy, so the comparison below is made against the stored
        // contents.
        Set<String> oldVals = getStringSet(name);

        // Changed unless the new and old values hold exactly the same strings
        boolean changed = oldVals.size() != newVals.size();
        if (!changed) {
            changed = !newVals.containsAll(oldVals);
        }
        if (!changed) {
            changed = !oldVals.containsAll(newVals);
        }

        if (changed) {
            putStringSetWithHack(name, newVals);
        }

        return changed;
    }

    /**
     * Delete's the value with the specified key from key/value storage.
     *
     * @param key Key of value to be removed from key/value store.
     * @return true if the key was present and is removed, false otherwise.
     */
    public boolean remove(@NonNull String key) {
        final boolean contains = contains(key);

        if (contains) {
            final Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        }

        return contains;
    }

    /**
     * Adds the String value to a set and saves it to kv storage.
     *
     * @param name    Name used to retrive from kv storage.
     * @param newVal Value to be added.
     * @return True if new value was added to set, false if value was already present.
     */
    public boolean setAdd(@NonNull String name, @NonNull String newVal) {
        // A copy of the stored set is changed, so the instance held by the preferences is left
        // as it is. The counter bumped in putStringSetWithHack makes the edit still hold a change.
        Set<String> strSet = getStringSet(name);
        if (strSet == null) {
            strSet = new HashSet<>();
        }
        boolean added = strSet.add(newVal);
        if (added) {
            putStringSetWithHack(name, strSet);
        }
        return added;
    }

    /**
     * Remove all entries from a set and persist to kv storage.
     *
     * @param name Name used to retrive from kv storage.
     * @return True if there was elements in the set.
     */
    public boolean setClear(@NonNull String name) {
        Set<String> strSet = prefs.getStringSet(name, null);
        // An empty stored set is left in place and reported as not cleared.
        boolean cleared = strSet != null && strSet.size() > 0;
        if (cleared) {
            final Editor editor = prefs.edit();
            editor.remove(name);
            editor.apply();
        }
        return cleared;
    }

    public boolean setContains(@NonNull String name, @NonNull String val) {
        Set<String> set = prefs.getStringSet(name, null);
        if (set != null) {
            return set.contains(val);
        } else {
            return false;
        }
    }

    /**
     * @param key key reference for value in key/value storage.
     * @return Null Safe Set of a String values.
     */
    @NonNull
    public Set<String> setGet(@NonNull String key) {
        // Unlike getStringSet, this returns the stored instance itself rather than a copy, so
        // callers must not modify it.
        Set<String> strSet = prefs.getStringSet(key, null);
        if (strSet != null) {
            return strSet;
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Removes value from a set and persists in kv storage
     *
     * @param name Name of set used to retrive from key/value storage.
     * @param val  Value to remove from set.
     * @return True if value was removed from set, False otherwise.
     */
    public boolean setRemove(@NonNull String name, @NonNull String val) {
        Set<String> strSet = getStringSet(name);
        if (strSet == null) {
            return false;
        }
        boolean removed = strSet.remove(val);
        if (removed) {
            putStringSetWithHack(name, strSet);
        }
        return removed;
    }

    @Override
    public String toString() {
        return "Prefs [" + name + "]";
    }

    @Nullable
    private File getFile(boolean xml) {
        final File prefsFolder = getPrefsFolder(context);
        if (prefsFolder == null) {
            L.e("getFile no prefs folder");
            return null;
        }

        // Looks for "<name>.xml" or its backup "<name>.bak" and returns null when that file does
        // not exist.
        String fileName = name + (xml ? ".xml" : ".bak");
        File file = new File(prefsFolder, fileName);
        if (!file.isFile()) {
            L.v("getFile no file", file);
            return null;
        }
        return file;
    }

    /**
     * Stores a string set to kv storage.
     *
     * @param name   Name of set to store in kv storage.
     * @param strSet Set of strings to act as value for specified name.
     */
    private void putStringSetWithHack(@NonNull String name, @NonNull Set<String> strSet) {
        final Editor editor = prefs.edit();

        editor.putStringSet(name, strSet);

        // Bump a counter with every set write so the edit always holds a further change
        // and the set is written out as well.
        editor.putInt(PREFS_SET_UPDATE_COUNTER, prefs.getInt(PREFS_SET_UPDATE_COUNTER, 0) + 1);
        editor.apply();
    }

    /**
     * Get all the Prefs for a specific context that match a certain regex.
     *
     * @param context Context object.
     * @param regex   Regex to match name of prefs.
     * @return Array<Prefs> All matching Prefs listed in xml directory under com.*.application/shared_prefs/*.xml
     */
    @NonNull
    public static Array<Prefs> getAll(@NonNull Context context, @NonNull String regex) {
        final File prefsFolder = getPrefsFolder(context);
        if (prefsFolder == null) {
            L.e("getAll no shared_prefs dir");
            return new Array<>();
        }
        final Array<Prefs> array = new Array<>();
        // A depth of 1 lists only the files directly inside shared_prefs.
        FileHelper.listFilesRecursive(prefsFolder,
                1,
                new FileHelper.ListFilesRecursiveListener() {
                    @Override
                    public void onDir(@NonNull File dir) {
                    }

                    @Override
                    public void onFile(@NonNull File file) {
                        String filename = file.getName();

                        if (!filename.endsWith(".xml")) {
                            L.v("getAll ignoring", filename);
                            return;
                        }

                        // The name is known to end in ".xml", so this strips those last four
                        // characters; "user_settings.xml" becomes "user_settings".
                        filename = filename.replaceAll(".xml$", "");
                        // matches needs the whole name to match, so the regex is not a substring
                        // search.
                        if (filename.matches(regex)) {
                            L.v("getAll match", filename);
                            array.add(new Prefs(context, filename));
                        }

                    }
                });
        return array;
    }

    @Nullable
    private static File getPrefsFolder(@NonNull Context context) {
        final File files = context.getFilesDir();
        if (files == null || !files.isDirectory()) {
            L.e("getPrefsFolder no files dir");
            return null;
        }

        // The prefs directory is taken as the sibling of the files directory, that is <private
        // dir>/shared_prefs. The result is null if any level is not an existing directory.
        final File privateFolder = files.getParentFile();
        if (privateFolder == null || !privateFolder.isDirectory()) {
            L.e("getPrefsFolder no private dir");
            return null;
        }

        final File prefsFolder = new File(privateFolder, "shared_prefs");
        if (!prefsFolder.isDirectory()) {
            L.e("getPrefsFolder no shared_prefs dir");
            return null;
        }

        return prefsFolder;
    }
}
