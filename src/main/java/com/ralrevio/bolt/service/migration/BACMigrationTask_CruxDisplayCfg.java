/*
 * Copies a display configuration stored as JSON in the "BDisplayCfgManager" preferences into
 * BACfgManager as one migration step. migrate reads the "cfg" string, parses it with
 * CruxDisplayCfg.fromJson and passes the result to the config manager. A missing value counts as
 * success, and malformed JSON ends the task through migrateFailedGiveUp.
 */
package com.ralrevio.bolt.service.migration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.support.migration.StdMigrationManager;
import com.ralrevio.support.migration.StdMigrationTask;

import org.json.JSONException;

public class BACMigrationTask_CruxDisplayCfg extends StdMigrationTask {

    @NonNull
    private static final Logger L = new Logger("BACMigrationTask_CruxDisplayCfg");

    private static final String KEY = "BACMigrationTask_CruxDisplayCfg";

    @Override
    public void migrate(@NonNull Context context, @NonNull StdMigrationManager.StdMigrationCallback callback) {

        Prefs prefs = new Prefs(context, "BDisplayCfgManager");
        BACfgManager cfgManager = BACfgManager.get();

        String json = prefs.getString("cfg");
        // With no stored JSON there is nothing to move: logged, and reported as done so the
        // manager moves on to the next task.
        if (json == null) {
            L.w("migrate no json");
            migrateSuccess(callback);
        } else {
            L.i("migrate loading from prefs");
            try {
                // Parsing happens before the setter, so if fromJson throws, the config manager is
                // never touched.
                cfgManager.setCruxDisplayCfg(CruxDisplayCfg.fromJson(json), null);
                migrateSuccess(callback);
            } catch (JSONException e) {
                L.e("migrate JSONException", e);
                e.printStackTrace();
                migrateFailedGiveUp(callback);
            }
        }
    }

    @Override
    public int getPriority() {
        // On the priority scale shared by these tasks, 0 sits between the Wi-Fi task (-1) and the
        // 1.2 file task (50).
        return 0;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    @NonNull
    protected String getKey() {
        return KEY;
    }
}
