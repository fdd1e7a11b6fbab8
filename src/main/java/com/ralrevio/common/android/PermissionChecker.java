/*
 * Answers whether this app holds one permission, or any of several, by asking ContextCompat about
 * each.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

/**
 * Checks whether runtime permissions are granted to this app.
 */
public class PermissionChecker {

    public static boolean has(@NonNull Context context, @NonNull String permission) {
        // Any result other than PERMISSION_GRANTED counts as not held.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True if at least one of the permissions is granted.
     */
    public static boolean hasAny(@NonNull Context context, @NonNull String... permissions) {
        // Stops at the first granted permission; an empty list gives false.
        for (String permission : permissions) {
            if (has(context, permission))
                return true;
        }
        return false;
    }
}
