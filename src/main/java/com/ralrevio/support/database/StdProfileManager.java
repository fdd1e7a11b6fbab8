/*
 * Keeps profile changes in step across two stores. Each mutating call applies the change first to
 * StdSensorProfileManager and then to StdCfgManager, passing null as the first cfg argument.
 * getProfileId reads only the cfg side. The instance is fetched from StdApp on the first get() and
 * cached statically.
 */
package com.ralrevio.support.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdProfileManager extends StdManager {

    @SuppressLint("StaticFieldLeak")
    private static StdProfileManager sInstance;

    public StdProfileManager(@NonNull Context context) {
        super(context);
    }

    @NonNull
    public static StdProfileManager get() {
        if (sInstance == null) {
            // Unlike StdFileManager.get, this lookup is not synchronized.
            sInstance = StdApp.getManager(StdProfileManager.class);
        }
        return sInstance;
    }

    public void addProfileWithId(int uniqueId, @NonNull String profileName, int cfgId) {
        StdSensorProfileManager.get().addProfileWithId(uniqueId, profileName);
        // The same uniqueId goes to both stores, so later select, rename and delete calls can
        // address one profile by one id.
        StdCfgManager.get().addAppProfileWithId(null, uniqueId, profileName, cfgId);
    }

    public void deleteProfile(int profileId) {
        StdSensorProfileManager.get().delete(profileId);
        StdCfgManager.get().removeAppProfile(null, profileId);
    }

    public int getProfileId() {
        return StdCfgManager.get().getAppProfileId(null);
    }

    public void selectProfile(int profileId) {
        StdSensorProfileManager.get().select(profileId, true);
        StdCfgManager.get().setAppProfileId(null, profileId);
    }

    public void selectDefaultProfile() {
        // 65535 is the default profile id
        StdSensorProfileManager.get().select(65535, true);
        // The cfg side is given the same default id as the sensor side.
        StdCfgManager.get().setAppProfileId(null, 65535);
    }

    public void setProfileName(int uniqueId, @NonNull String profileName) {
        StdSensorProfileManager.get().setProfileName(uniqueId, profileName);
        StdCfgManager.get().setAppProfileName(null, uniqueId, profileName);
    }

    // ===========================================================================================
    // StdManager
    // ===========================================================================================

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
    }
}
