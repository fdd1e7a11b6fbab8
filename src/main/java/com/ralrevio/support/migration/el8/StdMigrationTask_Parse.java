/*
 * Shared base for tasks that copy a user's rows from an older Parse table into a newer one.
 * migrateParseTable runs blocking Parse queries and saves, so callers run it off the main thread,
 * as the ShareSiteStatus task does from an AsyncTask.
 */
package com.ralrevio.support.migration.el8;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.migration.StdMigrationTask;
import com.ralrevio.support.parse.ParseSaver;
import com.ralrevio.support.parse.ParseUtils;

import java.util.Collection;
import java.util.List;

public abstract class StdMigrationTask_Parse extends StdMigrationTask {

    /**
     * Share-site id under which subclasses read stored credentials from ShareSiteDataStore.
     */
    protected static final int WAHOO_SHARE_ID = 10;

    /**
     * Lets the shared code log under each subclass's own logger.
     */
    @NonNull
    protected abstract Logger L();

    protected void migrateParseTable(@NonNull CloudId cloudId,
                                     @NonNull ParseQuery<ParseObject> query,
                                     @NonNull String outputTable,
                                     @Nullable Collection<String> skipCopy,
                                     boolean onlyMigrateFirstResult) {
        String TAG = "migrateParseTable-" + outputTable;

        try {
            int userId = cloudId.getUserId();
            ParseQuery<ParseObject> queryV2 = ParseQuery.getQuery(outputTable);
            // Any row in the output table with this user id means the copy has already happened,
            // so running the task again does not duplicate rows.
            queryV2.whereEqualTo("user_id", userId);
            List<ParseObject> resultsV2 = queryV2.find();

            if (resultsV2 == null) {
                L().e(TAG, "queryV2 FAILED");
                return;
            }

            L().i(TAG, resultsV2.size(), "already migrated records found in", outputTable);

            if (!resultsV2.isEmpty()) {
                return;
            }

            List<ParseObject> resultsV1 = query.find();

            if (resultsV1 == null) {
                L().i(TAG, "queryV1 FAILED");
                return;
            }

            if (resultsV1.isEmpty()) {
                L().i(TAG, "queryV1 no results in", outputTable, "nothing to do");
                return;
            }

            // Each row is copied to the output table without the skipCopy fields and tagged with
            // the numeric user id, so the check above finds it next time. With
            // onlyMigrateFirstResult, only the first row in query order is copied.
            for (ParseObject objectV1 : resultsV1) { // V1 results for this table
                ParseObject objectV2 = ParseUtils.copy(objectV1, outputTable, skipCopy);
                objectV2.put("user_id", userId);
                L().i(TAG, "saving migrated V2 object to", outputTable);
                ParseSaver.save(objectV2);

                if (onlyMigrateFirstResult) {
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The method returns nothing, so callers cannot tell a
            // failed copy from an empty one.
            L().e(TAG, "Exception", e);
            e.printStackTrace();
        }
    }
}
