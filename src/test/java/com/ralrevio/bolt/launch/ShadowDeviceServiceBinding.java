/*
 * Makes bindService answer false when the target package is unknown to the package manager, and
 * passes every other binding to the inherited context shadow.
 */
package com.ralrevio.bolt.launch;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: binding to a service of a package that is not installed on the device fails (bindService answers
 * false), where Robolectric connects any binding with a null binder. Registered for every test and the start command
 * in robolectric.properties, after ShadowDevicePermissions: one shadow serves a class, so this one extends it.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowDeviceServiceBinding extends ShadowDevicePermissions {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // An explicit component's package wins over the intent's package; an intent with neither
        // leaves pkg null and skips the check.
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        if (pkg != null) {
            try {
                // Only the exception matters here: the returned info is discarded, and a lookup
                // that succeeds falls through to the normal binding.
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return super.bindService(intent, connection, flags);
    }
}
