/*
 * Base service that gives every binding client the same binder, whose getService returns this
 * instance, and keeps a count of binds and unbinds for its log lines. Subclasses supply the log
 * tag.
 */
package com.ralrevio.support.managers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.support.service.IServiceBinder;

/**
 * Base class for application services.
 */
public abstract class StdService extends Service {

    private final StdServiceBinder mBinder = new StdServiceBinder();

    private int mBindCount;

    @Override
    public IBinder onBind(Intent intent) {
        // The count rises on each onBind and falls on each onUnbind; it is used only in the log
        // text.
        mBindCount++;
        Log.v(TAG(), "onBind clients=" + mBindCount);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBindCount--;
        Log.v(TAG(), "onUnbind clients=" + mBindCount);
        // Service's default onUnbind returns false, so onRebind is not requested unless a subclass
        // changes this.
        return super.onUnbind(intent);
    }

    @NonNull
    protected abstract String TAG();


    //
    // PRIVATE
    //

    private class StdServiceBinder extends Binder implements IServiceBinder {

        @Override
        public StdService getService() {
            return StdService.this;
        }

    }

}
