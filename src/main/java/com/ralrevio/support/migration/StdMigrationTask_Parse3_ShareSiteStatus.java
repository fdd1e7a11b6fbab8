/*
 * Copies ShareSiteStatus records into ShareSiteStatusV2 through migrateParseTable. This runs on a
 * pool thread because that helper blocks on Parse queries and saves. The background step turns the
 * outcome into a task result, and onPostExecute hands it to migrateComplete.
 */
package com.ralrevio.support.migration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.cloud.CloudId;

import java.util.Arrays;
import java.util.List;

// Migrates ShareSiteStatus to ShareSiteStatusV2
public class StdMigrationTask_Parse3_ShareSiteStatus extends StdMigrationTask_Parse {

    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse3_ShareSiteStatus");

    @NonNull
    public static final String KEY = "StdMigrationTask_Parse3_ShareSiteStatus";

    @NonNull
    @Override
    protected String getKey() {
        return KEY;
    }

    @Override
    public int getPriority() {
        return 103;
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

                // Without a current CloudId there is no user_id to stamp on the copies, so the
                // task gives up instead of retrying.
                final CloudId cloudId = CloudId.getCurrent(context);
                if (cloudId == null) {
                    L.e("migrate no cloudId");
                    return StdMigrationManager.StdMigrationTaskResult.FAILED_GIVE_UP;
                }

                ParseQuery<ParseObject> queryV1 = ParseQuery.getQuery("ShareSiteStatus");
                // Newest updates come first, and ties are broken by newest creation. Since
                // onlyCopyOneRecord is false and every record is copied, this only sets the order
                // of the saves.
                queryV1.orderByDescending("updatedAt");
                queryV1.addDescendingOrder("createdAt");
                // These keys are left out of each copy. migrateParseTable then sets user_id from
                // cloudId.
                List<String> excludedKeys = Arrays.asList("user_objectID", "ACL");
                // A failed copy is tried again on a later run.
                if (!migrateParseTable(cloudId, queryV1, "ShareSiteStatusV2", excludedKeys, false)) {
                    return StdMigrationManager.StdMigrationTaskResult.FAILED_TRY_AGAIN;
                }

                // Also reached when ShareSiteStatusV2 already had rows for the user or
                // ShareSiteStatus returned none.
                return StdMigrationManager.StdMigrationTaskResult.SUCCESS;
            }

            @Override
            protected void onPostExecute(@NonNull StdMigrationManager.StdMigrationTaskResult result) {
                L.i("<< AsyncTask onPostExecute in migrate", result);
                // Runs on the main thread once doInBackground returns.
                StdMigrationTask_Parse3_ShareSiteStatus.this.migrateComplete(callback, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
