/*
 * Copies the routes pinned locally in RoutesV2 to RoutesV3 on the server, stamped with the current
 * cloud user_id. It runs on a pool thread because every Parse call here blocks. The task first
 * counts the user's RoutesV3 rows and stops if any exist, so a completed migration is not
 * repeated. Only routes whose provider is a Wahoo type are saved, and each saved copy is also
 * pinned under "LOCAL". A failed save deletes the copies made so far and asks for another try;
 * onPostExecute passes the result to migrateComplete.
 */
package com.ralrevio.support.migration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.parse.ParseSaver;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.routes.StdRouteProviderType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StdMigrationTask_Parse4_Routes extends StdMigrationTask_Parse {

    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse4_Routes");

    @NonNull
    public static final String KEY = "StdMigrationTask_Parse4_Routes";

    @NonNull
    @Override
    protected String getKey() {
        return KEY;
    }

    @Override
    public int getPriority() {
        return 104;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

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
                if (cloudId == null) {
                    L.e("migrate no cloudId");
                    return StdMigrationManager.StdMigrationTaskResult.FAILED_GIVE_UP;
                }
                // The same id goes into the count query and onto every copy.
                final int userId = cloudId.getUserId();

                ParseQuery<ParseObject> queryV3 = ParseQuery.getQuery("RoutesV3");
                queryV3.whereEqualTo("user_id", userId);
                // Any existing RoutesV3 row for the user ends the task. A run that fails deletes
                // the copies it saved, so its retry copies every route.
                long countV3 = ParseUtils.countQuiet(queryV3);
                // countQuiet answers -1 when the count fails; the task is then tried again.
                if (countV3 < 0) {
                    return StdMigrationManager.StdMigrationTaskResult.FAILED_TRY_AGAIN;
                }
                if (countV3 != 0) {
                    L.i("migrate user already has RoutesV3, nothing to do");
                    return StdMigrationManager.StdMigrationTaskResult.SUCCESS;
                }

                List<ParseObject> parseObjectsV2 = null;

                ParseQuery<ParseObject> queryV2 = ParseQuery.getQuery("RoutesV2");
                // The V2 routes are read from the device's local datastore, not the server, and
                // only those pinned under "LOCAL".
                queryV2.fromLocalDatastore();
                queryV2.fromPin("LOCAL");

                try {
                    // A failed local read is logged and leaves the list null.
                    parseObjectsV2 = queryV2.find();
                } catch (Exception e) {
                    L.e("migrate Exception in find", e);
                    e.printStackTrace();
                }

                if (parseObjectsV2 == null) {
                    L.e("migrate no parseObjectsV2");
                    // With no readable V2 routes, the task ends as SUCCESS rather than retrying.
                    return StdMigrationManager.StdMigrationTaskResult.SUCCESS;
                }

                // Only ACL is excluded from each copy, unlike the ShareSiteStatus task, which also
                // drops user_objectID.
                List<String> excludedKeys = Arrays.asList("ACL");
                // Tracks the copies already saved in this run so that a later failed save can
                // delete them.
                List<ParseObject> savedObjectsV3 = new ArrayList<>();
                for (ParseObject parseObjectV2 : parseObjectsV2) {
                    ParseObject parseObjectV3 = ParseUtils.copy(parseObjectV2, "RoutesV3", excludedKeys);
                    parseObjectV3.put("user_id", userId);

                    String providerTypeStr = ParseUtils.getString(parseObjectV2, "provider");
                    // A missing provider becomes "", which is then passed to fromKey like any
                    // other key.
                    if (providerTypeStr == null)
                        providerTypeStr = "";

                    StdRouteProviderType providerType = StdRouteProviderType.fromKey(providerTypeStr);

                    // Routes with an unknown provider are logged and skipped; they neither fail
                    // the task nor get copied.
                    if (providerType == null) {
                        L.e("migrate invalid providerTypeStr", providerTypeStr);
                    } else {
                        // Non-Wahoo routes are dropped without a log. Example: routes A from a
                        // Wahoo provider, B from another provider and C from a Wahoo provider
                        // yield two RoutesV3 rows, one for A and one for C.
                        if (providerType.isWahoo()) {
                            L.i("migrate saving WAHOO parseObjectV3");
                            boolean saved = ParseSaver.saveQuiet(parseObjectV3);
                            L.i("migrate save WAHOO parseObjectV3", ToString.obj(saved));

                            if (saved) {
                                savedObjectsV3.add(parseObjectV3);
                                L.i("migrate saving parseObjectV3");
                                // The pin result is only logged; a failed pin does not fail the
                                // task.
                                boolean pinned = ParseSaver.pinQuiet(parseObjectV3, "LOCAL");
                                L.i("migrate pin parseObjectV3", ToString.obj(pinned));
                            } else {
                                // Example: if A saves and C fails, A is deleted here. Once that
                                // delete goes through, the next run's count is again 0, so both
                                // routes are copied afresh.
                                deleteCopies("migrate", savedObjectsV3);
                                return StdMigrationManager.StdMigrationTaskResult.FAILED_TRY_AGAIN;
                            }
                        }
                    }
                }

                return StdMigrationManager.StdMigrationTaskResult.SUCCESS;
            }

            @Override
            protected void onPostExecute(@NonNull StdMigrationManager.StdMigrationTaskResult result) {
                L.i("<< AsyncTask onPostExecute in migrate");
                // Runs on the main thread once doInBackground returns.
                StdMigrationTask_Parse4_Routes.this.migrateComplete(callback, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
