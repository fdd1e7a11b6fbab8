/*
 * Replaces the current Parse session by logging out and then logging back in with the credentials
 * stored for share site WAHOO_SHARE_ID. The login starts only inside the logout callback, so it
 * never begins before the logout has finished. A stored session token is preferred and is used
 * through becomeInBackground; otherwise a username and password pair is used; with neither, the
 * task reports success without logging in. Every logout error, login error or synchronous
 * exception ends in migrateFailedGiveUp rather than a retry.
 */
package com.ralrevio.support.migration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.share.ShareSiteDataStore;

public class StdMigrationTask_Parse1_ParseLogOutIn extends StdMigrationTask_Parse {

    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse1_ParseLogOutIn");

    @NonNull
    @Override
    protected String getKey() {
        return "StdMigrationTask_Parse1_CloudLogOutIn";
    }

    @Override
    public int getPriority() {
        // The other Parse tasks in this package return 102, 103, 104 and 107; this one returns the
        // lowest of them.
        return 101;
    }

    @Override
    public boolean requiresNetwork() {
        // The login calls reach the Parse server, so the task cannot run offline.
        return true;
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

    @Override
    public void migrate(@NonNull final Context context, @NonNull final StdMigrationManager.StdMigrationCallback callback) {
        L.i(">> ParseUser logOutInBackground in migrate");

        ParseUser.logOutInBackground(new LogOutCallback() {

            @Override
            public void done(ParseException logOutException) {
                if (logOutException != null) {
                    L.e("<< ParseUser logOutInBackground done in migrate FAILED", logOutException);
                    logOutException.printStackTrace();
                    migrateFailedGiveUp(callback);
                } else {

                    L.i("<< ParseUser logOutInBackground done in migrate OK");
                    ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(context);
                    // All three values come from the same store entry keyed by WAHOO_SHARE_ID
                    // (10). Any of them may be null, and which ones are null picks the branch
                    // below.
                    String username = shareSiteDataStore.getUsername(WAHOO_SHARE_ID);
                    String password = shareSiteDataStore.getPassword(WAHOO_SHARE_ID);
                    String sessionToken = shareSiteDataStore.getAccessToken(WAHOO_SHARE_ID);

                    // Logs only whether each credential is present, never the values themselves.
                    L.i("migrate un", username != null, "pw", password != null, "token", sessionToken != null);

                    try {
                        // A token wins even when a username and password are also stored; the
                        // password path is tried only when there is no token.
                        if (sessionToken != null) {
                            // background login using the current session token
                            L.i(">> ParseUser becomeInBackground in migrate");
                            ParseUser.becomeInBackground(sessionToken,
                                    new LogInCallback() {
                                        @Override
                                        public void done(ParseUser parseUser, ParseException loginException) {
                                            if (loginException != null) {
                                                L.i("<< ParseUser becomeInBackground done in migrate FAILED", loginException);
                                                loginException.printStackTrace();
                                                // A rejected token is not retried with the stored
                                                // password; the task gives up at once.
                                                migrateFailedGiveUp(callback);
                                                return;
                                            }
                                            L.i("<< ParseUser becomeInBackground done in migrate OK");
                                            StdMigrationTask_Parse1_ParseLogOutIn.this.migrateSuccess(callback);
                                        }
                                    });

                        } else if ((username != null) && (password != null)) {
                            // background login using their username and password
                            L.i(">> ParseUser logInInBackground in migrate");
                            ParseUser.logInInBackground(username, password,
                                    new LogInCallback() {
                                        @Override
                                        public void done(ParseUser parseUser, ParseException loginException) {
                                            if (loginException != null) {
                                                L.e("<< ParseUser logInInBackground done in migrate FAILED", loginException);
                                                loginException.printStackTrace();
                                                migrateFailedGiveUp(callback);
                                                return;
                                            }
                                            L.i("<< ParseUser logInInBackground done in migrate OK");
                                            StdMigrationTask_Parse1_ParseLogOutIn.this.migrateSuccess(callback);
                                        }
                                    });
                        } else {
                            // With no token and an incomplete username/password pair, the user
                            // stays logged out and the task still counts as done.
                            migrateSuccess(callback);
                        }
                    } catch (Exception exception) {
                        // Catches only synchronous throws from starting either login; the login
                        // callbacks run later, outside this try block, and report their own
                        // failures.
                        L.e("migrate Exception", exception);
                        exception.printStackTrace();
                        migrateFailedGiveUp(callback);
                    }
                }
            }
        });
    }
}
