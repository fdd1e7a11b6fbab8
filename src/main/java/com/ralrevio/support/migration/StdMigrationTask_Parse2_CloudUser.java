/*
 * Makes sure the device holds an authorized Wahoo Cloud account, using the email and password
 * stored for share site WAHOO_SHARE_ID. An already authorized client ends the task at once.
 * Otherwise authorize is tried against the production server, and only when it answers false is a
 * new account created with the same credentials. Names for the new account come from the current
 * Parse user when one exists. Missing credentials count as success, and only a failed account
 * creation gives up.
 */
package com.ralrevio.support.migration;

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
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.WahooCloudClient;

public class StdMigrationTask_Parse2_CloudUser extends StdMigrationTask_Parse {

    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse2_CloudUser");

    @NonNull
    @Override
    protected String getKey() {
        return "StdMigrationTask_Parse2_CloudUser";
    }

    @Override
    public int getPriority() {
        return 102;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

    @Override
    public void migrate(@NonNull final Context context, @NonNull final StdMigrationManager.StdMigrationCallback callback) {
        L.i("migrate");

        final WahooCloudClient wahooCloudClient = new WahooCloudClient(context);

        // Checking the client first keeps a rerun from logging in or creating an account a second
        // time.
        if (wahooCloudClient.isAuthorized()) {
            // Already authorized with a Wahoo Cloud account
            L.i("migrate WAHOO_CLOUD authorized, nothing to do");
            migrateSuccess(callback);

        } else {
            ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(context);
            final String email = shareSiteDataStore.getUsername(StdMigrationTask_Parse.WAHOO_SHARE_ID);
            final String password = shareSiteDataStore.getPassword(StdMigrationTask_Parse.WAHOO_SHARE_ID);

            // TextUtils.isEmpty treats null and "" alike, so an email stored as an empty string
            // skips the cloud entirely.
            if (!TextUtils.isEmpty(email) &&
                    !TextUtils.isEmpty(password)) {
                // Use the stored un/pw to log in, or create a cloud account if that fails

                L.i(">> WahooCloudClient authorize in migrate");
                wahooCloudClient.authorize(email, password, CloudServerType.PRODUCTION, new ShareSite.AuthorizeListener() {
                    @Override
                    public void onAuthorize(boolean authorized) {
                        L.ie(authorized, "<< WahooCloudClient onAuthorize in migrate", ToString.obj(authorized));

                        if (authorized) {
                            L.i("migrate cloud account already created and we are now logged in");
                            migrateSuccess(callback);

                        } else {
                            // Names stay empty when there is no current Parse user; account
                            // creation goes ahead either way.
                            String firstName = "";
                            String lastName = "";

                            ParseUser currentUser = ParseUser.getCurrentUser();
                            if (currentUser != null) {
                                firstName = ParseUtils.getString(currentUser, "first_name", "");
                                lastName = ParseUtils.getString(currentUser, "last_name", "");
                            }

                            L.i(">> WahooCloudClient createAccount in migrate");
                            // Any false from authorize leads here, whatever its cause, because the
                            // listener carries only a boolean. Account creation is the only
                            // fallback.
                            wahooCloudClient.createAccount(email, password, firstName, lastName,
                                    CloudServerType.PRODUCTION, new CloudUser.CloudUserCallback() {
                                        @Override
                                        public void onComplete(@NonNull NetResult netResult, @Nullable CloudUser cloudUser) {
                                            // Success is judged by the returned CloudUser alone;
                                            // netResult is only logged.
                                            boolean ok = cloudUser != null;
                                            L.ie(ok, "<< WahooCloudClient createAccount onComplete in migrate", netResult);

                                            if (ok) {
                                                migrateSuccess(callback);
                                            } else {
                                                migrateFailedGiveUp(callback);
                                            }
                                        }
                                    });
                        }
                    }
                });

            } else {
                L.i("migrate WAHOO no un/pw,  nothing to do");
                // Missing credentials are not an error: the task reports success without touching
                // the cloud.
                migrateSuccess(callback);
            }
        }
    }
}
