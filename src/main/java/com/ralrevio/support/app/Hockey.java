/*
 * Reports failed assertions. The message is logged under the ASSERT tag, then either thrown as an
 * AssertionError when Logger asks for throwing, or handed to HockeyApp's ExceptionHandler so the
 * app keeps running.
 */
package com.ralrevio.support.app;

import android.support.annotation.NonNull;
import android.util.Log;

import com.ralrevio.common.log.Logger;

import net.hockeyapp.android.ExceptionHandler;

/**
 * Wrapper around the HockeyApp code.
 */
public class Hockey {
    
    public synchronized static void assertTrue(boolean condition, @NonNull Object... msgs) {
        if (condition)
            return;
        
        String msg = Logger.buildMsg(null, msgs);

        Log.e("ASSERT", msg);
        
        boolean throwOnAssert = Logger.isThrowOnAssert();
        if (throwOnAssert)
            throw new AssertionError(msg);
        
        // Throwing and catching gives an AssertionError carrying the current stack trace for
        // saveException.
        try {
            throw new AssertionError("HANDLED: " + msg);
        } catch (Throwable e) {
            ExceptionHandler.saveException(e, null);
        }
    }
    
    public synchronized static void assert_(@NonNull Object... msgs) {
        assertTrue(false, msgs);
    }
    
}
