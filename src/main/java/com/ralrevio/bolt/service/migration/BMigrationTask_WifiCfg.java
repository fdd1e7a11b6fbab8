/*
 * migrate moves the "ConfiguredNetworkCount" entry out of the "BWifiManagerSM" preferences and
 * then deletes it there. A later run therefore finds no key and only reports success. Success is
 * reported whether or not the key existed.
 */
package com.ralrevio.bolt.service.migration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.support.migration.StdMigrationManager;
import com.ralrevio.support.migration.StdMigrationTask;

/**
 * Moves the configured Wi-Fi network count from the old prefs into BACfgManager.
 */
public class BMigrationTask_WifiCfg extends StdMigrationTask {

    @NonNull
    @Override
    protected String getKey() {
        return "BMigrationTask_WifiCfg";
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public int getPriority() {
        // At -1 it is the lowest priority of the migration tasks shown.
        return -1;
    }

    @Override
    public void migrate(@NonNull Context context, @NonNull StdMigrationManager.StdMigrationCallback callback) {
        Prefs prefs = new Prefs(context, "BWifiManagerSM");
        if (prefs.contains("ConfiguredNetworkCount")) {
            int configuredNetworkCount = prefs.getInt("ConfiguredNetworkCount", 0);
            BACfgManager.get().setWifiNetworkCount(configuredNetworkCount);
            // The key is removed only after BACfgManager has received the count, so the value is
            // not lost between the two steps.
            prefs.remove("ConfiguredNetworkCount");
        }
        migrateSuccess(callback);
    }
}
