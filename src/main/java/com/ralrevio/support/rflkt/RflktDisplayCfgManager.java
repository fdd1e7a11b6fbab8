/*
 * Hands out display configurations per DisplayCfgType, creating one DisplayCfgDataStore per type
 * on first use and keeping it in an EnumMap. To find the selected configuration, it takes the app
 * profile id from StdCfgManager, asks the type's store for that profile's selected configuration
 * id, then loads that configuration. Whenever the id or the configuration comes back null, a
 * default empty configuration is built instead, so callers never get null. A single instance is
 * reached through get(), which looks it up from StdApp on the first call.
 */
package com.ralrevio.support.rflkt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Wrapper for the {@link DisplayCfgDataStore}s for each {@link DisplayCfgType}.
 */
public class RflktDisplayCfgManager extends StdManager {

    @SuppressLint("StaticFieldLeak")
    private static RflktDisplayCfgManager sInstance;

    @NonNull
    private final Map<DisplayCfgType, DisplayCfgDataStore> mStores = new EnumMap<>(DisplayCfgType.class);

    public RflktDisplayCfgManager(@NonNull Context context) {
        super(context);
    }

    @NonNull
    public DisplayConfiguration buildDefaultEmptyConfiguration(@NonNull DisplayCfgType cfgType) {
        return getDisplayCfgDataStore(cfgType).buildDefaultEmptyConfiguration("default", false);
    }

    @NonNull
    public DisplayConfiguration buildSimpleConfiguration(@NonNull DisplayCfgType cfgType) {
        return getDisplayCfgDataStore(cfgType).buildSimpleConfiguration("Empty");
    }

    /**
     * @return The currently seleted {@link DisplayConfiguration} for the currently selected profile.
     */
    @NonNull
    public DisplayConfiguration getSelectedDisplayConfiguration(@NonNull DisplayCfgType cfgType) {
        // The profile id is turned into a String by concatenation, which is the key form the store
        // expects.
        return getDisplayConfiguration(cfgType, "" + StdCfgManager.get().getAppProfileId(null));
    }

    @NonNull
    protected DisplayConfiguration getDisplayConfiguration(@NonNull DisplayCfgType cfgType, @NonNull String profileId) {
        DisplayCfgDataStore ds = getDisplayCfgDataStore(cfgType);
        String selectedDisplayConfId = ds.getSelectedConfigurationId(profileId);
        // No selection for this profile yet, so a fresh default is returned rather than null.
        if (selectedDisplayConfId == null)
            return buildDefaultEmptyConfiguration(cfgType);

        DisplayConfiguration displayConfiguration = ds.getConfiguration(selectedDisplayConfId);
        // The selected id can point at a configuration the store no longer holds; that case also
        // falls back to the default.
        if (displayConfiguration == null)
            return buildDefaultEmptyConfiguration(cfgType);

        return displayConfiguration;
    }

    @NonNull
    private DisplayCfgDataStore getDisplayCfgDataStore(@NonNull DisplayCfgType cfgType) {
        // Stores are created lazily and reused on later calls, so each type reads from the same
        // store instance.
        DisplayCfgDataStore ds = mStores.get(cfgType);
        if (ds == null) {
            ds = new DisplayCfgDataStore(cfgType, getContext());
            mStores.put(cfgType, ds);
        }
        return ds;
    }

    @NonNull
    public static RflktDisplayCfgManager get() {
        // The lookup through StdApp happens only while the cached instance is still null.
        if (sInstance == null)
            sInstance = StdApp.getManager(RflktDisplayCfgManager.class);
        return sInstance;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {

    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {

    }

}
