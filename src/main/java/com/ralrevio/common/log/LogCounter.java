/*
 * Tracks a count in an AtomicLong and logs it at verbose level on the first increment and at each
 * multiple of the limit. With a limit of 100, it logs counts 1, 100 and 200 going up and 100 and 0
 * going down.
 */
package com.ralrevio.common.log;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Logger which logs the current count of an object.
 */
public class LogCounter {

    @NonNull
    private final String mTag;

    private final int mLimit;

    private final AtomicLong mAllocations = new AtomicLong(0);

    public LogCounter(@NonNull String name, int limit) {
        mTag = "LogCounter-" + name;
        mLimit = limit;
    }

    public void increment() {
        final long count = mAllocations.incrementAndGet();
        // A limit of zero makes the modulo throw ArithmeticException.
        if (count == 1 || (count % mLimit) == 0) Log.v(mTag, "increment", count);
    }

    public void decrement() {
        final long count = mAllocations.decrementAndGet();
        if ((count % mLimit) == 0) Log.v(mTag, "decrement", count);
    }
}
