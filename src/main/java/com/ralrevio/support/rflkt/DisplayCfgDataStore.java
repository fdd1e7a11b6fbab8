/*
 * Persists display configurations for one display type in several SharedPreferences files named
 * after the class and the type. Configurations are stored as JSON keyed by a zero-padded
 * sequential ID. Names, an error flag for configurations without visible pages, and a map from
 * selection slot to chosen ID sit in separate files. saveConfiguration, deleteConfiguration and
 * unselectConfiguration keep these files in step. The build methods load per-type templates from
 * raw resources and give them a fresh ID, but nothing is stored until saveConfiguration is called.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.display.DisplayButtonCfg;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DisplayCfgDataStore {

    @NonNull
    private static final String TAG = DisplayCfgDataStore.class.getSimpleName();

    @NonNull
    private static final Logger L = new Logger(TAG);

    /**
     * Each supported type has its own default name string. Any other type fails with an
     * AssertionError rather than returning null.
     */
    private static String getDefaultConfigurationName(@NonNull Context context, @NonNull DisplayCfgType type) {
        Resources res = context.getResources();
        switch (type) {
            case ECHO:
                return res.getString(R.string.display_cfg_default_name_echo);
            case RFLKT:
                return res.getString(R.string.display_cfg_default_name_rflkt);
            case TIMEX:
                return res.getString(R.string.display_cfg_default_name_timex);
            default:
                throw new AssertionError("Unexpected enum constant " + type);
        }
    }

    @NonNull
    private final SharedPreferences mCustomPref;

    @NonNull
    private final SharedPreferences mErrorPref;

    @NonNull
    private final SharedPreferences mSelectPref;

    @NonNull
    private final SharedPreferences mNamePref;

    @NonNull
    private final SharedPreferences mIdPref;

    @NonNull
    private final DisplayCfgType mDisplayCfgType;

    @NonNull
    private final Context mContext;

    public DisplayCfgDataStore(@NonNull DisplayCfgType type, @NonNull Context context) {
        // If type.toString() gives RFLKT, the files are named DisplayCfgDataStore_RFLKT_custom and
        // so on, so each type keeps its data apart.
        String prefix = DisplayCfgDataStore.class.getSimpleName() + "_" + type.toString();
        this.mCustomPref = context.getSharedPreferences(prefix + "_custom", Context.MODE_PRIVATE);
        this.mErrorPref = context.getSharedPreferences(prefix + "_error", Context.MODE_PRIVATE);
        this.mSelectPref = context.getSharedPreferences(prefix + "_select", Context.MODE_PRIVATE);
        this.mNamePref = context.getSharedPreferences(prefix + "_names", Context.MODE_PRIVATE);
        this.mIdPref = context.getSharedPreferences(prefix + "_names", Context.MODE_PRIVATE);

        this.mDisplayCfgType = type;
        this.mContext = context;
    }

    /**
     * Create a new configuration with a consecutive ID.
     *
     * @param name          Configuration name
     * @param replaceWithHardwareButtonsOnly
     *                      Create with empty pages?
     */
    @NonNull
    public DisplayConfiguration buildDefaultEmptyConfiguration(@NonNull String name, boolean replaceWithHardwareButtonsOnly) {
        Resources res = mContext.getResources();

        DisplayConfiguration dc;
        switch (mDisplayCfgType) {
            case ECHO:
                dc = DisplayConfiguration.fromRawResource(res, R.raw.display_cfg_echo_default);
                break;
            case RFLKT:
                dc = DisplayConfiguration.fromRawResource(res, R.raw.display_cfg_rflkt_default);
                break;
            case TIMEX:
                dc = DisplayConfiguration.fromRawResource(res, R.raw.display_cfg_timex_default);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + mDisplayCfgType);
        }

        // Every call consumes an ID from the counter, even if the result is never saved.
        dc.setId(nextId());
        dc.setName(name);

        // With the flag set, all pages are removed. On non-Timex displays, each button position
        // keeps its function only if the stored name parses to a hardware function; unknown or
        // non-hardware names are cleared to null.
        if (replaceWithHardwareButtonsOnly) {
            dc.clearPages();
            if (!mDisplayCfgType.isTimex()) {
                DisplayButtonCfg buttonCfg = dc.getButtonCfg();
                for (int buttonId : DisplayButtonPosition.VALUES) {

                    DisplayButtonFunction vnew = null;

                    String functionStr = buttonCfg.getButtonFunction(buttonId);
                    // fromString catches the lookup failure and returns null for names that are
                    // not enum constants.
                    DisplayButtonFunction displayButtonFunction = DisplayButtonFunction.fromString(functionStr);
                    if (displayButtonFunction != null) {
                        if (displayButtonFunction.isHardware()) {
                            vnew = displayButtonFunction;
                        }
                    }

                    if (vnew != null) {
                        L.i("buildDefaultEmptyConfiguration keeping", buttonId, displayButtonFunction);
                    } else {
                        buttonCfg.setButtonFunction(buttonId, null);
                    }
                }
            }
        }

        return dc;
    }

    @NonNull
    private String nextId() {
        // Reads the last issued value (0 when none), stores the increment and returns it padded to
        // nine digits. For example, after 41 the next ID is 000000042. The padding makes the
        // string sort in getConfigurationIds follow numeric order.
        long value = mIdPref.getLong("id", 0);
        value++;
        SharedPreferences.Editor editor = mIdPref.edit();
        editor.putLong("id", value);
        editor.apply();
        return String.format(Locale.US, "%09d", value);
    }

    /**
     * Does the data store contain a configuration with this ID?
     */
    public boolean containsConfiguration(String id) {
        // A configuration exists when its ID is a key in the JSON file, whether or not it has a
        // name or error entry.
        return mCustomPref.getAll().keySet().contains(id);
    }

    public boolean containsConfigurationWithName(@NonNull String name) {
        // Compares with every stored value using equals, so names match exactly and
        // case-sensitively.
        return mNamePref.getAll().values().contains(name);
    }

    /**
     * Delete the specified configuration. No exception is generated if it does not exist.
     */
    public void deleteConfiguration(@NonNull DisplayConfiguration configuration) {
        deleteConfiguration(configuration.getId());
    }

    public void deleteConfiguration(@NonNull String id) {
        {
            SharedPreferences.Editor editor;

            // Removing a key that is absent changes nothing, so deleting an unknown or already
            // deleted ID is harmless.
            editor = mCustomPref.edit();
            editor.remove(id);
            editor.apply();

            // Any slot still pointing at the ID is cleared, so no slot keeps a deleted
            // configuration.
            unselectConfiguration(id);

            editor = mErrorPref.edit();
            editor.remove(id);
            editor.apply();

            editor = mNamePref.edit();
            editor.remove(id);
            editor.apply();
        }
    }

    /**
     * If the source configuration exists, a copy with a new ID and the given name is created and saved.
     */
    public void duplicateConfiguration(@NonNull String source, @NonNull String name) {

        DisplayConfiguration dc = getConfiguration(source);

        if (dc != null) {
            // The copy is the parsed JSON with a fresh ID and the new name. The source entry in
            // storage is left untouched.
            dc.setId(nextId());
            dc.setName(name);
            saveConfiguration(dc);
        }
    }

    /**
     * @return The saved configuration or null if it does not exist or if it cannot be deserialized.
     */
    @Nullable
    public DisplayConfiguration getConfiguration(@NonNull String id) {
        String result = mCustomPref.getString(id, null);
        if (result == null) {
            return null;
        }
        // A null parse result is passed on as null, the same as a missing entry.
        DisplayConfiguration dc = DisplayConfiguration.fromJson(result);
        if (dc == null) {
            return null;
        } else {
            // The stored name overrides the one in the JSON, so renameConfiguration takes effect
            // without rewriting the JSON.
            String name = getConfigurationName(id);
            if (name != null) {
                dc.setName(name);
            }
            return dc;
        }
    }

    @NonNull
    public List<String> getConfigurationIds() {
        // Keys sort as strings; with nine-digit padded IDs this gives creation order.
        Map<String, ?> all = mCustomPref.getAll();
        ArrayList<String> keys = new ArrayList<>(all.keySet());
        Collections.sort(keys);
        return keys;
    }

    public @Nullable String getConfigurationName(@NonNull String id) {
        return mNamePref.getString(id, null);
    }

    /**
     * Retrieve the display configuration type this data store manages.
     */
    @NonNull
    public DisplayCfgType getConfigurationType() {
        return mDisplayCfgType;
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    public String getDefaultConfigurationName() {
        return getDefaultConfigurationName(mContext, mDisplayCfgType);
    }

    @Nullable
    public String getSelectedConfigurationId(int index) {
        // The int slot becomes its decimal string, so slot 2 and "2" share one entry.
        return getSelectedConfigurationId(Integer.toString(index));
    }

    @Nullable
    public String getSelectedConfigurationId(String id) {
        String result = mSelectPref.getString(id, null);

        // A slot whose ID is no longer in the JSON file reads as unselected rather than returning
        // a dangling ID.
        if (result != null) {
            if (containsConfiguration(result)) {
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Retrieve the name of the selected configuration
     */
    @Nullable
    public String getSelectedConfigurationName(int index) {
        String id = getSelectedConfigurationId(Integer.toString(index));
        return id == null ? null : getConfigurationName(id);
    }

    @Nullable
    public String getSelectedConfigurationName(@NonNull String index) {
        String id = getSelectedConfigurationId(index);
        return id == null ? null : getConfigurationName(id);
    }

    public boolean isConfigurationSelected(@NonNull String index, @NonNull String id) {
        String storedId = getSelectedConfigurationId(index);
        // A slot that is empty or dangling returns null, which simply makes the comparison false.
        return id.equals(storedId);
    }

    public boolean isConfigurationValid(String id) {
        // Valid means there is no error entry, so an ID that was never saved also counts as valid.
        return !mErrorPref.contains(id);
    }

    public void renameConfiguration(String id, String name) {
        SharedPreferences.Editor editor2 = mNamePref.edit();
        editor2.putString(id, name);
        editor2.apply();
    }

    public void saveConfiguration(@NonNull DisplayConfiguration dc) {
        // If serialisation fails nothing is written, and any earlier saved version stays as it
        // was.
        JSONObject result = dc.toJson();
        if (result == null) {
            L.e("saveConfiguration toJsonF FAILED");
            return;
        }

        String configId = dc.getId();

        {
            SharedPreferences.Editor editor;
            editor = mCustomPref.edit();
            editor.putString(configId, result.toString());
            editor.apply();

            editor = mNamePref.edit();
            editor.putString(configId, dc.getName());
            editor.apply();

            editor = mErrorPref.edit();
            // A configuration with no visible pages gets an error entry and is removed from every
            // slot, and setSelectedConfigurationId then refuses it. Saving it again with pages
            // clears the flag.
            if (dc.getVisiblePages().size() == 0) {
                editor.putString(configId, "No pages");
                unselectConfiguration(configId);
            } else {
                editor.remove(configId);
            }
            editor.apply();

        }
    }

    public void setSelectedConfigurationId(int index, @NonNull String id) {
        setSelectedConfigurationId(Integer.toString(index), id);
    }

    public void setSelectedConfigurationId(@NonNull String index, @NonNull String id) {
        // Only the error flag is checked here. A never-saved ID can be stored, but
        // getSelectedConfigurationId later reads it as null.
        if (isConfigurationValid(id)) {
            SharedPreferences.Editor editor = mSelectPref.edit();
            editor.putString(index, id);
            editor.apply();
        } else {
            L.e("setSelectedConfigurationId", index, getConfigurationName(id),"cannot select invalid config");
        }
    }

    private void unselectConfiguration(String configId) {
        List<String> removeList = new ArrayList<>();

        Map<String, ?> map = mSelectPref.getAll();

        for (String key : map.keySet()) {
            // Each slot's value is compared with configId. Matching keys are collected first, then
            // removed together in one editor.
            boolean match = mSelectPref.getString(key, "").equals(configId);
            if (match) {
                removeList.add(key);
            }
        }

        SharedPreferences.Editor editor = mSelectPref.edit();
        for (String s : removeList) {
            editor.remove(s);
        }
        editor.apply();
    }

    /**
     * Like buildDefaultEmptyConfiguration, but it loads the simple template, leaves buttons
     * untouched and does not save the result.
     */
    @NonNull
    public DisplayConfiguration buildSimpleConfiguration(@NonNull String name) {
        Resources res = mContext.getResources();

        DisplayConfiguration dc;
        switch (mDisplayCfgType) {
            case ECHO:
                dc = DisplayConfiguration.fromRawResource(res, R.raw.display_cfg_echo_simple);
                break;
            case RFLKT:
                dc = DisplayConfiguration.fromRawResource(res, R.raw.display_cfg_rflkt_simple);
                break;
            case TIMEX:
                dc = DisplayConfiguration.fromRawResource(res, R.raw.display_cfg_timex_simple);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + mDisplayCfgType);
        }

        dc.setId(nextId());
        dc.setName(name);

        return dc;
    }

}
