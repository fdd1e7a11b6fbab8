/*
 * Copies the current user's ShareSiteStatus rows into ShareSiteStatusV2 through migrateParseTable.
 * The blocking Parse work runs in an AsyncTask on the thread pool, and onPostExecute hands the
 * result to the manager's callback on the main thread.
 */
package com.ralrevio.support.migration.el8;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.migration.StdMigrationManager.StdMigrationCallback;
import com.ralrevio.support.migration.StdMigrationManager.StdMigrationTaskResult;

import java.util.Arrays;
import java.util.List;

public class StdMigrationTask_Parse3_ShareSiteStatus extends StdMigrationTask_Parse {

    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse3_ShareSiteStatus");

    /**
     * Public so that other code can refer to this task's stored result key; rerunCloudMigration
     * uses the same string.
     */
    @NonNull
    public static final String KEY = "StdMigrationTask_Parse3_ShareSiteStatus";

    @Override
    @SuppressLint("StaticFieldLeak")
    public void migrate(@NonNull final Context context, @NonNull final StdMigrationCallback callback) {
        L.i(">> AsyncTask executeOnExecutor in migrate");
        new AsyncTask<Void, Void, StdMigrationTaskResult>() {

            @NonNull
            @Override
            protected StdMigrationTaskResult doInBackground(Void... params) {
                L.i("<< AsyncTask doInBackground in migrate");

                CloudId cloudId = CloudId.getCurrent(context);
                // Without a cloud id there is no user id to tag the copies with, so the task gives
                // up for good.
                if (cloudId == null) {
                    L.e("migrate no cloudId");
                    return StdMigrationTaskResult.FAILED_GIVE_UP;
                }

                ParseQuery<ParseObject> query1 = ParseQuery.getQuery("ShareSiteStatus");
                // Orders the newest rows first by update time, then by creation time.
                query1.orderByDescending("updatedAt");
                query1.addDescendingOrder("createdAt");

                // These field names are passed as skipCopy, so they are not carried into the
                // copies.
                List<String> skipCopy = Arrays.asList("user_objectID", "ACL");
                migrateParseTable(cloudId, query1, "ShareSiteStatusV2", skipCopy, false);

                // Reported as SUCCESS even when migrateParseTable only logged a failure, because
                // that method returns nothing.
                return StdMigrationTaskResult.SUCCESS;
            }

            @Override
            protected void onPostExecute(@NonNull StdMigrationTaskResult result) {
                L.i("<< AsyncTask onPostExecute in migrate", result);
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
        // 103 runs this copy last of these tasks, after the login and account steps.
        return 103;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }
}
