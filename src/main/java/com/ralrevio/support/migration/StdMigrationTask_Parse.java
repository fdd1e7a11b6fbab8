package com.ralrevio.support.migration;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.parse.ParseSaver;
import com.ralrevio.support.parse.ParseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for all parse migration tasks.
 */
public abstract class StdMigrationTask_Parse extends StdMigrationTask {

    /**
     * Index under which ShareSiteDataStore holds the Wahoo account credentials; subclasses read
     * the username, password and session token with it.
     */
    protected static final int WAHOO_SHARE_ID = 10;

    protected abstract @NonNull Logger L();

    /**
     * Copies the records found by queryV1 into tableV2Name for the given user, unless that user
     * already has records in tableV2Name. Returns false if a query or save failed; the records
     * copied by then are deleted again.
     */
    protected boolean migrateParseTable(@NonNull CloudId cloudId,
                                        @NonNull ParseQuery<ParseObject> queryV1, @NonNull String tableV2Name,
                                        @Nullable Collection<String> excludedKeys, boolean onlyCopyOneRecord) {
        String TAG = "migrateParseTable-" + tableV2Name;
        List<ParseObject> savedV2objs = new ArrayList<>();
        try {
            int userId = cloudId.getUserId();

            ParseQuery<ParseObject> queryV2 = ParseQuery.getQuery(tableV2Name);
            queryV2.whereEqualTo("user_id", userId);
            List<ParseObject> v2objs = queryV2.find();

            if (v2objs == null) {
                L().e(TAG, "queryV2 FAILED");
                return false;
            }
            L().i(TAG, v2objs.size(), "already migrated records found in", tableV2Name);

            // Any existing V2 record for this user counts as migrated, so a rerun never duplicates
            // rows. A failed copy deletes what it saved, so its retry copies the whole table.
            if (!v2objs.isEmpty()) {
                return true;  // Already migrated
            }

            List<ParseObject> v1objs = queryV1.find();

            if (v1objs == null) {
                L().i(TAG, "queryV1 FAILED");
                return false;
            }

            if (v1objs.isEmpty()) {
                L().i(TAG, "queryV1 no results in", tableV2Name, "nothing to do");
                return true;
            }

            for (ParseObject parseObject : v1objs) {
                ParseObject parseObjectV2 = ParseUtils.copy(parseObject, tableV2Name, excludedKeys);
                // Overwrites user_id with the cloud user id, which is the field the V2 check above
                // queries on.
                parseObjectV2.put("user_id", userId);

                L().i(TAG, "saving migrated V2 object to", tableV2Name);
                ParseSaver.save(parseObjectV2);
                savedV2objs.add(parseObjectV2);

                // With onlyCopyOneRecord, only the first record in queryV1's order is saved.
                if (onlyCopyOneRecord) {
                    break;
                }
            }
        } catch (Exception e) {
            L().e(TAG, "Exception", e);
            e.printStackTrace();
            deleteCopies(TAG, savedV2objs);
            return false;
        }
        return true;
    }

    /**
     * Deletes the copies that a failed run saved, so its retry copies every record again. Deleting
     * a copy also removes its pin.
     */
    protected void deleteCopies(@NonNull String tag, @NonNull List<ParseObject> copies) {
        try {
            ParseObject.deleteAll(copies);
        } catch (ParseException e) {
            L().e(tag, "deleteAll Exception", e);
        }
    }

}
