/*
 * Asks the PackageManager about a package and opens its store listing. Both queries treat
 * NameNotFoundException as "not installed" instead of passing it on. goToStore tries a store app
 * first and falls back to the store's web page.
 */
package com.ralrevio.connector.util.ant;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

/**
 * Install state, version and store page of an app, by its package id.
 */
class AppInstallChecker {

    private static final Logger L = new Logger("AppInstallChecker");

    static boolean isInstalled(@NonNull Context context, @NonNull String packageName) {
        try {
            // Flags 0 ask only for basic package info, which is enough to learn whether the
            // package exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the version name, null when not installed.
     */
    @Nullable
    static String getVersion(@NonNull Context context, @NonNull String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static void goToStore(@NonNull Context context, @NonNull String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because the context may not be an Activity, and starting an activity from any
        // other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.w("goToStore no store app, opening web page", packageName);
            final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Not guarded: if no app can open the web page either, the exception reaches the
            // caller.
            context.startActivity(web);
        }
    }
}
