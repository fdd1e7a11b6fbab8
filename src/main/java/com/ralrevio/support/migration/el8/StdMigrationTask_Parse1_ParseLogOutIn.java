/*
 * Logs the current Parse user out and back in with credentials saved for share site
 * WAHOO_SHARE_ID, then reports the outcome to the migration manager. A saved access token is
 * preferred, and a username and password pair is used otherwise. With neither, the task succeeds
 * without logging in. Every Parse error gives up rather than asking to retry, so the stored result
 * keeps the task from running again.
 */
package com.ralrevio.support.migration.el8;

import android.content.Context;
import android.support.annotation.NonNull;

import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.migration.StdMigrationManager.StdMigrationCallback;
import com.ralrevio.support.share.ShareSiteDataStore;

public class StdMigrationTask_Parse1_ParseLogOutIn extends StdMigrationTask_Parse {

    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse1_ParseLogOutIn");

    @Override
    public void migrate(@NonNull final Context context, @NonNull final StdMigrationCallback callback) {
        L.i(">> ParseUser logOutInBackground in migrate");
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    L.e("<< ParseUser logOutInBackground done in migrate FAILED", e);
                    e.printStackTrace();
                    // A logout error ends the task as FAILED_GIVE_UP, and no login is attempted.
                    migrateFailedGiveUp(callback);
                    return;
                }

                L.i("<< ParseUser logOutInBackground done in migrate OK");

                // Set when a login call has been started. That branch's own callback then reports
                // completion, so the fallback below does not report a second time.
                boolean authorizedSuccess = false;

                ShareSiteDataStore sdstore = new ShareSiteDataStore(context);
                String wahooUsername = sdstore.getUsername(WAHOO_SHARE_ID);
                String wahooPassword = sdstore.getPassword(WAHOO_SHARE_ID);
                String wahooAccessToken = sdstore.getAccessToken(WAHOO_SHARE_ID);

                // Logs only whether each value exists, never the value itself.
                L.i("migrate un", (wahooUsername != null), "pw", (wahooPassword != null), "token", (wahooAccessToken != null));

                try {
                    // The token path uses becomeInBackground and takes precedence even when a
                    // username and password are also stored.
                    if (wahooAccessToken != null) {
                        authorizedSuccess = true;

                        L.i(">> ParseUser becomeInBackground in migrate");
                        ParseUser.becomeInBackground(wahooAccessToken, new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                if (e != null) {
                                    L.i("<< ParseUser becomeInBackground done in migrate FAILED", e);
                                    e.printStackTrace();
                                    migrateFailedGiveUp(callback);
                                    return;
                                }

                                L.i("<< ParseUser becomeInBackground done in migrate OK");
                                migrateSuccess(callback);
                            }
                        });

                    } else if ((wahooUsername != null) && (wahooPassword != null)) {
                        authorizedSuccess = true;

                        L.i(">> ParseUser logInInBackground in migrate");
                        ParseUser.logInInBackground(wahooUsername, wahooPassword, new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                if (e != null) {
                                    L.e("<< ParseUser logInInBackground done in migrate FAILED", e);
                                    e.printStackTrace();
                                    migrateFailedGiveUp(callback);
                                    return;
                                }

                                L.i("<< ParseUser logInInBackground done in migrate OK");
                                migrateSuccess(callback);
                            }
                        });
                    }

                    // No saved token and no full username and password pair means there is nothing
                    // to log back in with, so the task counts as done.
                    if (!authorizedSuccess) {
                        migrateSuccess(callback);
                    }
                } catch (Exception eeeeek) {
                    // Catches errors thrown while starting a login; the background callbacks
                    // report their own failures.
                    L.e("migrate Exception", eeeeek);
                    eeeeek.printStackTrace();
                    migrateFailedGiveUp(callback);
                }
            }
        });
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    protected String getKey() {
        // Key for the stored result. It differs from the class name, and changing it would make
        // the task run again.
        return "StdMigrationTask_Parse1_CloudLogOutIn";
    }

    @Override
    public int getPriority() {
        // 101 sorts first among these tasks, ahead of 102 and 103. Because it is not negative, it
        // waits for onAllStarted.
        return 101;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }
}
