/*
 * Subclass of android.os.Handler that tags its logger with an instance id and counts every
 * dispatched message in a LogCounter named "Handler-" plus that id. The constructors mirror the
 * platform ones, and main builds one on the main Looper.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.LogCounter;
import com.ralrevio.common.log.Logger;

public class Handler extends android.os.Handler {

    /**
     * Per instance rather than static, so each handler keeps its own prefix.
     */
    @NonNull
    private final Logger L = new Logger("Handler");

    @NonNull
    private final LogCounter mLogCounter;

    public Handler(@NonNull Callback callback, @NonNull String instanceId) {
        super(callback);

        L.setPrefix(instanceId);
        L.v(this);

        mLogCounter = new LogCounter("Handler-" + instanceId, 50);
    }

    public Handler(@NonNull Looper looper, @NonNull Callback callback, @NonNull String instanceId) {
        super(looper, callback);

        L.setPrefix(instanceId);
        L.v(this);

        mLogCounter = new LogCounter("Handler-" + instanceId, 50);
    }

    public Handler(@NonNull Looper looper, @NonNull String instanceId) {
        super(looper);

        L.setPrefix(instanceId);
        L.v(this);

        mLogCounter = new LogCounter("Handler-" + instanceId, 50);
    }

    /**
     * Calls the platform no-arg constructor implicitly, which binds to the current thread's
     * Looper; that Looper must exist.
     */
    public Handler(@NonNull String instanceId) {
        this.L.setPrefix(instanceId);

        L.v(this);

        mLogCounter = new LogCounter("Handler-" + instanceId, 50);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Counted before delegating, so a message whose handling throws is still counted.
        mLogCounter.increment();

        super.dispatchMessage(msg);
    }

    @NonNull
    public static Handler main(@NonNull String instanceId) {
        return new Handler(Looper.getMainLooper(), instanceId);
    }
}
