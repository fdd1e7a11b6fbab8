/*
 * Checks each connectivity broadcast twice before calling the hook. The first check is the
 * broadcast's own no-connectivity flag. The second is NetworkChecker, run against the start
 * context.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.net.NetworkChecker;

/**
 * Calls onNetworkConnected for each connectivity change that leaves a connected network. The
 * connectivity broadcast is sticky, so a listener started while connected is called at once.
 */
public class NetworkIntentListener extends GlobalIntentListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
            return;

        // A broadcast flagged as having no connectivity at all is dropped without asking
        // NetworkChecker.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            return;

        final Context context = getStartContext();
        // The context is null once stop() has run, so a late broadcast is ignored. The hook can
        // fire on every change that leaves a network available, not only on the first connection.
        if (context != null && NetworkChecker.isNetworkAvailable(context)) {
            onNetworkConnected();
        }
    }

    protected void onNetworkConnected() {
        // Can be overridden, default does nothing
    }

    /**
     * CONNECTIVITY_ACTION is deprecated on the platform, which is why the warning is suppressed
     * here and in onReceive.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
