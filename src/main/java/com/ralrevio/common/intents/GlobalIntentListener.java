/*
 * Registers and unregisters the inherited receiver on the context given to start(), so subclasses
 * only choose the actions and handle them.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Registers its receiver with Context.registerReceiver, so it hears system broadcasts and
 * broadcasts sent by other apps, as well as those sent with sendGlobalBroadcast.
 */
public abstract class GlobalIntentListener extends IntentListener {

    @Override
    protected void registerReceiver(@NonNull IntentFilter intentFilter) {
        // start() stores the context before it calls registerReceiver, so the context is set here.
        final Context context = getStartContext();
        if (Build.VERSION.SDK_INT >= 33) {
            // Other apps send some of these actions, so the receiver must be exported.
            context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    protected void unregisterReceiver() {
        // stop() calls this before it clears the context. Context.unregisterReceiver throws
        // IllegalArgumentException when the receiver is not registered, and stop() catches that.
        getStartContext().unregisterReceiver(mReceiver);
    }

    public static void sendGlobalBroadcast(@NonNull Context context, @NonNull Intent intent) {
        // The broadcast goes to every matching registered receiver, not only to this process's
        // listeners.
        context.sendBroadcast(intent);
    }
}
