/*
 * Listens for one broadcast action and calls onExit when it arrives. sendExitIntent broadcasts
 * that same action through the inherited GlobalIntentListener helper, and StdApp overrides onExit
 * to stop its managers.
 */
package com.ralrevio.support.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;

/**
 * Intent action listener for exit requests.
 */
public class StdAppExitListener extends GlobalIntentListener {

    @NonNull
    private static final String EXIT = "com.ralrevio.support.managers.StdAppExitListener.EXIT";

    @NonNull
    public static Intent createExitIntent() {
        Intent intent = new Intent(EXIT);
        return intent;
    }

    public static void sendExitIntent(@NonNull Context context) {
        sendGlobalBroadcast(context, createExitIntent());
    }

    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {
        switch (action) {
            case EXIT:
                onExit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(EXIT);
    }

    /**
     * Does nothing by default; subclasses override it to react to an exit request.
     */
    protected void onExit() {
    }
}
