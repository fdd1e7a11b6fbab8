/*
 * Makes the context's permission check grant any permission the app's manifest requests when the
 * app targets an API level below M, the way install-time grants work. checkPermission asks
 * Robolectric first and consults grantedAtInstall only when that answer is not already a grant.
 */
package com.ralrevio.bolt.launch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Arrays;

/**
 * The host's part: an app whose manifest targets an Android older than 6.0 has every permission it requests granted
 * at install, as the device does; Robolectric grants none. Registered for every test and the start command in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDevicePermissions extends ShadowContextImpl {

    @RealObject
    private Context realContext;

    @Implementation
    @Override
    protected int checkPermission(String permission, int pid, int uid) {
        int result = super.checkPermission(permission, pid, uid);
        // A grant from Robolectric passes through unchanged. A denial turns into
        // PERMISSION_GRANTED only for a requested permission of a pre-M app, so pid and uid never
        // affect the override.
        return result == PackageManager.PERMISSION_GRANTED || !grantedAtInstall(permission)
                ? result : PackageManager.PERMISSION_GRANTED;
    }

    private boolean grantedAtInstall(String permission) {
        ApplicationInfo app = realContext.getApplicationInfo();
        // A target of M or later means runtime permissions, so nothing is granted here; a null
        // ApplicationInfo is handled the same way.
        if (app == null || app.targetSdkVersion >= Build.VERSION_CODES.M) {
            return false;
        }
        try {
            PackageInfo info = realContext.getPackageManager()
                    .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS);
            // An unknown package name, or a manifest with no requested permissions, answers false.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
