/*
 * Copies the signed-in user's routes from the device-local RoutesV2 Parse records into server-side
 * RoutesV3 records, once per user. migrate runs the work on the thread-pool executor.
 * doInBackground resolves the user id and stops early if the server already holds any RoutesV3 row
 * for that user. Otherwise it reads the pinned local RoutesV2 objects, then copies, saves and
 * re-pins each eligible one. The result goes back through onPostExecute to migrateComplete on the
 * main thread.
 */
package com.ralrevio.support.migration.el8;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.migration.StdMigrationManager;
import com.ralrevio.support.parse.ParseSaver;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.routes.StdRouteProviderType;

import java.util.Arrays;
import java.util.List;

/**
 * RoutesV2 (Parse) -> RoutesV3 (Parse)
 */
public class StdMigrationTask_Parse4_Routes extends StdMigrationTask_Parse {

    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse4_Routes");

    @NonNull
    public static final String KEY = "StdMigrationTask_Parse4_Routes";

    /**
     * The lint suppression covers the anonymous AsyncTask, which keeps references to context and
     * callback until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void migrate(@NonNull final Context context, @NonNull final StdMigrationManager.StdMigrationCallback callback) {
        L.i(">> AsyncTask executeOnExecutor in migrate");

        new AsyncTask<Void, Void, StdMigrationManager.StdMigrationTaskResult>() {

            @NonNull
            @Override
            protected StdMigrationManager.StdMigrationTaskResult doInBackground(Void... params) {
                L.i("<< AsyncTask doInBackground in migrate");

                final CloudId cloudId = CloudId.getCurrent(context);

                // Without a cloud id there is no user id to stamp on the copies, so the task gives
                // up instead of retrying.
                if (cloudId == null) {
                    final String msg = "migrate no cloudId";
                    L.e(msg);
                    return StdMigrationManager.StdMigrationTaskResult.FAILED_GIVE_UP;
                }

                final int userId = cloudId.getUserId();

                {
                    final ParseQuery<ParseObject> query = ParseQuery.getQuery("RoutesV3");
                    query.whereEqualTo("user_id", userId);

                    int objectsCount = ParseUtils.countQuiet(query);

                    // Any existing RoutesV3 row for this user counts as a finished migration, so a
                    // rerun of the task stops here with SUCCESS.
                    if (objectsCount != 0) {
                        L.i("migrate user already has RoutesV3, nothing to do");
                        return StdMigrationManager.StdMigrationTaskResult.SUCCESS;
                    }
                }

                List<ParseObject> parseObjectsV2;

                {
                    final ParseQuery<ParseObject> query = ParseQuery.getQuery("RoutesV2");
                    // Reads only the local datastore objects pinned under LOCAL, so this read
                    // needs no network.
                    query.fromLocalDatastore();
                    query.fromPin("LOCAL");

                    try {
                        parseObjectsV2 = query.find();
                    } catch (Exception e) {
                        final String msg = "migrate Exception in find";
                        L.e(msg, e);
                        e.printStackTrace();
                        parseObjectsV2 = null;
                    }
                }

                // A failed local read ends the task with SUCCESS, the same result as a completed
                // copy.
                if (parseObjectsV2 == null) {
                    final String msg = "migrate no parseObjectsV2";
                    L.e(msg);
                    return StdMigrationManager.StdMigrationTaskResult.SUCCESS;
                }

                for (ParseObject parseObjectV2 : parseObjectsV2) {
                    final ParseObject parseObjectV3 = ParseUtils.copy(parseObjectV2, "RoutesV3", Arrays.asList("ACL"));
                    // Stamping user_id is what lets the count query above find these rows on later
                    // runs.
                    parseObjectV3.put("user_id", userId);

                    String s = ParseUtils.getString(parseObjectV2, "provider");

                    // A missing provider becomes the empty key; if fromKey returns null for that
                    // or any other key, the record is skipped.
                    if (s == null) {
                        s = "";
                    }

                    StdRouteProviderType providerType = StdRouteProviderType.fromKey(s);

                    if (providerType == null) {
                        final String msg = "migrate invalid providerTypeStr";
                        L.e(msg, s);
                        continue;
                    }

                    // Only records whose provider type passes this check are saved; for the rest,
                    // the built copy is dropped.
                    if (providerType.isWahoo()) {
                        {
                            // save to parse!
                            L.i("migrate saving ACME parseObjectV3");
                            boolean saved = ParseSaver.saveQuiet(parseObjectV3);
                            L.i("migrate save ACME parseObjectV3", ToString.obj(saved));

                            // The copy is pinned locally only after the server save succeeds; a
                            // failed pin is logged and the loop moves on.
                            if (saved) {
                                L.i("migrate saving parseObjectV3");
                                boolean pinned = ParseSaver.pinQuiet(parseObjectV3, "LOCAL");
                                L.i("migrate pin parseObjectV3", ToString.obj(pinned));
                            }
                        }
                    }
                }

                // Skipped or unsaved records do not change the outcome.
                return StdMigrationManager.StdMigrationTaskResult.SUCCESS;
            }

            @Override
            protected void onPostExecute(@NonNull StdMigrationManager.StdMigrationTaskResult result) {
                L.i("<< AsyncTask onPostExecute in migrate");
                migrateComplete(callback, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    protected String getKey() {
        return KEY;
    }

    @Override
    public int getPriority() {
        // Priority 104 orders this task against the other migration tasks, such as the log-out
        // task at 107.
        return 104;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }
}
