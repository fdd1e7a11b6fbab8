/*
 * Makes sure the user has an account with the service behind WahooCloudClient, using the username
 * and password saved for share site WAHOO_SHARE_ID. If the client is already authorized, or no
 * credentials are saved, there is nothing to do. Otherwise it first tries to log in, and only if
 * that fails does it create the account, taking the first and last names from the current Parse
 * user. Only a failed account creation ends as FAILED_GIVE_UP.
 */
package com.ralrevio.support.migration.el8;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.parse.ParseUser;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.support.cloud.CloudServerType;
import com.ralrevio.support.cloud.CloudUser;
import com.ralrevio.support.migration.StdMigrationManager.StdMigrationCallback;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.WahooCloudClient;

public class StdMigrationTask_Parse2_CloudUser extends StdMigrationTask_Parse {

    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse2_CloudUser");

    @Override
    public void migrate(@NonNull final Context context, @NonNull final StdMigrationCallback callback) {
        L.i("migrate");

        // One client is used for the check, the login and the account creation.
        final WahooCloudClient wahooCloudClient = new WahooCloudClient(context);
        if (wahooCloudClient.isAuthorized()) {
            L.i("migrate WAHOO_CLOUD authorized, nothing to do");
            migrateSuccess(callback);
            return;
        }

        ShareSiteDataStore sdstore = new ShareSiteDataStore(context);
        final String wahooUsername = sdstore.getUsername(WAHOO_SHARE_ID);
        final String wahooPassword = sdstore.getPassword(WAHOO_SHARE_ID);

        // TextUtils.isEmpty treats null and empty strings alike, so an empty username or password
        // counts as missing.
        final boolean hasWahooCredentials =
                !(TextUtils.isEmpty(wahooUsername)
                        || TextUtils.isEmpty(wahooPassword));

        if (!hasWahooCredentials) {
            L.i("migrate WAHOO no un/pw,  nothing to do");
            migrateSuccess(callback);
            return;
        }

        // Try to authorize cloud account
        L.i(">> WahooCloudClient authorize in migrate");
        // Tries logging in against the production server first, so an account created in an
        // earlier run is used instead of being created again.
        wahooCloudClient.authorize(wahooUsername, wahooPassword, CloudServerType.PRODUCTION,
                null, new ShareSite.AuthorizeListener() {
                    @Override
                    public void onAuthorize(boolean authorizeSuccess) {
                        L.ie(authorizeSuccess, "<< WahooCloudClient onAuthorize in migrate", ToString.obj(authorizeSuccess));
                        // A successful login shows that the account already exists.
                        if (authorizeSuccess) {
                            L.i("migrate cloud account already created and we are now logged in");
                            migrateSuccess(callback);
                        } else {
                            // Create cloud account and log in

                            String inFirstName = "";
                            String inLastName = "";

                            ParseUser parseUser = ParseUser.getCurrentUser();
                            if (parseUser != null) {
                                inFirstName = ParseUtils.getString(parseUser, "first_name", "");
                                inLastName = ParseUtils.getString(parseUser, "last_name", "");
                            }

                            L.i(">> WahooCloudClient createAccount in migrate");
                            wahooCloudClient.createAccount(wahooUsername, wahooPassword, inFirstName, inLastName,
                                    CloudServerType.PRODUCTION, new CloudUser.CloudUserCallback() {
                                        @Override
                                        public void onComplete(@NonNull NetResult netResult, @Nullable CloudUser cloudUser) {
                                            // Success is judged only by whether a user is
                                            // returned; netResult is logged but not otherwise
                                            // checked.
                                            boolean success = cloudUser != null;
                                            L.ie(success, "<< WahooCloudClient createAccount onComplete in migrate", netResult);
                                            if (success) {
                                                migrateSuccess(callback);
                                            } else {
                                                migrateFailedGiveUp(callback);
                                            }
                                        }
                                    });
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
        return "StdMigrationTask_Parse2_CloudUser";
    }

    @Override
    public int getPriority() {
        // 102 places this task after the log-out-in task (101), so when that task logged in, the
        // current Parse user read for the names is the restored one.
        return 102;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }
}
