/*
 * Keeps an IntentListener's receiver on LocalBroadcastManager, so it only hears broadcasts sent
 * within the app, and adds static helpers that build an intent for an action and send it through
 * the same local manager. Register and unregister both get the manager from getStartContext().
 * Each notify helper builds its intent with the matching inherited create*Intent method and hands
 * it to sendLocalBroadcast.
 */
package com.ralrevio.support.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrevio.common.intents.IntentListener;

public abstract class LocalIntentListener extends IntentListener {

    @Override
    protected void registerReceiver(@NonNull IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(getStartContext()).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getStartContext()).unregisterReceiver(mReceiver);
    }


    /// NOTIFICATION HELPERS //////////////////////////////////////////////////////////////

    protected static void notifyBitmaps(@NonNull Context ctx, @NonNull String action, @NonNull Bitmap... bitmaps) {
        final Intent intent = createBitmapIntent(action, bitmaps);
        sendLocalBroadcast(ctx, intent);
    }

    protected static void notifyInteger(@NonNull Context ctx, @NonNull String action, @NonNull int... integers) {
        final Intent intent = createIntegerIntent(action, integers);
        sendLocalBroadcast(ctx, intent);
    }

    /**
     * The intent carries no extras, so receivers react to the action alone.
     */
    protected static void notifyMessage(@NonNull Context ctx, @NonNull String action) {
        final Intent intent = new Intent(action);
        sendLocalBroadcast(ctx, intent);
    }

    protected static void notifyString(@NonNull Context ctx, @NonNull String action, @NonNull String... strings) {
        final Intent intent = createStringIntent(action, strings);
        sendLocalBroadcast(ctx, intent);
    }


    /**
     * Only receivers registered with LocalBroadcastManager, such as those from registerReceiver
     * above, get this intent.
     */
    protected static void sendLocalBroadcast(@NonNull Context ctx, @NonNull Intent intent) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }


}
