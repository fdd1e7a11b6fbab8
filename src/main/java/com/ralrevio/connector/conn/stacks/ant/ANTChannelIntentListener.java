package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;

/**
 * Listens for ANT channel provider state changes.
 *
 * All state shared between threads is kept in {@link MustLock} and only accessed
 * while synchronized on it.
 */
public class ANTChannelIntentListener extends GlobalIntentListener {

    /**
     * ALL state shared between threads (via intent) must be recorded here.
     */
    private static class MustLock {
        /**
         * This stays 0 until the first state-change intent is received.
         */
        int numChannelsAvailable = 0;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public int getNumChannelsAvailable() {
        synchronized (ML) {
            return ML.numChannelsAvailable;
        }
    }

    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {

        // All other actions are ignored.
        if (action.equals("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED") == false) {
            return;
        }

        final boolean newChannelsAvailable = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);
        // When the extras are missing they read as false and 0, which also overwrites the stored
        // count with 0.
        final int numChannelsAvailable     = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);

        // Store the new intent in mutually exclusive state
        synchronized (ML) {
            ML.numChannelsAvailable = numChannelsAvailable;
        }

        // The hooks run after the lock is released, so a slow hook never holds ML.
        onStateChange(newChannelsAvailable, numChannelsAvailable);

        if (newChannelsAvailable) {
            onNewChannelsAvailable(numChannelsAvailable);
        }

    }

    /**
     * Called on every state-change intent; subclasses override it.
     */
    protected void onStateChange(boolean newChannelsAvailable, int numChannelsAvailable) {
        // Stub
    }

    /**
     * Called only when the new-channels flag is true; subclasses override it.
     */
    protected void onNewChannelsAvailable(int numChannelsAvailable) {
        // Stub
    }

    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
    }

    //
    // Static
    //

    /**
     * Broadcasts a channel provider state change carrying the given number of available channels.
     */
    static void notifyChannelCount(@NonNull Context context, int numChannelsAvailable) {
        // No NEW_CHANNELS_AVAILABLE extra is set here. Listeners therefore read the flag as false,
        // and onNewChannelsAvailable is not triggered by this broadcast.
        final Intent intent = new Intent("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
        intent.putExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", numChannelsAvailable);

        GlobalIntentListener.sendGlobalBroadcast(context, intent);
    }

}
