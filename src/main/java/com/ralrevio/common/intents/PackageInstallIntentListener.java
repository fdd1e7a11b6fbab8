/*
 * Listens for package-added broadcasts and passes the package name taken from the data URI to
 * onPackageAdded, which subclasses override. The data scheme that populateFilter adds is what lets
 * these broadcasts match at all.
 */
package com.ralrevio.common.intents;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Reports each package installed on the device by its package name.
 */
public class PackageInstallIntentListener extends GlobalIntentListener {

    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(action))
            return;

        // The package name is the scheme-specific part of "package:<name>".
        final Uri data = intent.getData();
        final String packageName = data != null ? data.getSchemeSpecificPart() : null;
        // A broadcast without data, or whose URI has no scheme-specific part, is dropped.
        if (packageName != null) {
            onPackageAdded(packageName);
        }
    }

    protected void onPackageAdded(@NonNull String packageName) {
        // Can be overridden, default does nothing
    }

    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a "package:" data URI and only match a filter with that scheme.
        filter.addDataScheme("package");
    }
}
