package com.ralrevio.support.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Permission helper methods.
 * 
 * Use in {@link Activity#onCreate} to see if the Activity can promote these permissions.
 * Use in {@link Activity#onResume} to see if the JIT permissions have been granted.
 * 
 * Call {@link Activity#requestPermissions} to promote missing JIT permissions, and Fragment#requestPermissions when inside a Fragment.
 */
public class PermissionHelper {
    
    private static final Logger L = new Logger("PermissionHelper");

    /**
     * Request the specified permissions from the user, although in Android ≤ 5.1 this call has no effect.
     * Once the user RESPONDS from Android 6, we can get the permission result via {@link Activity#onRequestPermissionsResult}.
     */
    public static void checkRequestPermissions(@NonNull Activity activity, int resultCode, @NonNull String... permissions) {
        // Below API 23, permissions are granted at install time and Activity#requestPermissions
        // does not exist, so nothing is requested.
        if (Build.VERSION.SDK_INT < 23)
            return;
        
        Collection<String> missingPermissions = getMissingPermissions(activity, permissions);
        if (missingPermissions.isEmpty()) {
            L.i("checkRequestPermissions permissions ok");
        }
        else {
            L.i("checkRequestPermissions requesting", Arrays.toString(permissions), resultCode);
            // Only the missing permissions are requested, though the log lists all of them. The
            // response reaches onRequestPermissionsResult with resultCode as its request code.
            activity.requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), resultCode);
        }
    }
    
    /**
     * For if the Ask Again dialog presents itself, calling this will tell you if you can ask the user again.
     */
    public static boolean checkRequestPermissionsWillWork(@NonNull Activity activity, @NonNull String permission) {
        // Also returns false for a permission that has never been requested, not only after the
        // user chose not to be asked again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
    
    /**
     * Checks which of the permissions are missing.
     */
    @NonNull
    public static Collection<String> getMissingPermissions(@NonNull Context context, @NonNull String... permissions) {
        // Before API 23 every permission counts as granted, so the list is empty and
        // hasAllPermissions returns true.
        if (Build.VERSION.SDK_INT < 23)
            return new ArrayList<>();
        
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }
    
    /**
     * @return true if the context has all the given permissions
     */
    public static boolean hasAllPermissions(@NonNull Context context, @NonNull String... permissions) {
        return getMissingPermissions(context, permissions).isEmpty();
    }
    
    /**
     * @return true if the context has the write external storage permission
     */
    public static boolean hasWriteExternalStorage(@NonNull Context context) {
        return hasAllPermissions(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
