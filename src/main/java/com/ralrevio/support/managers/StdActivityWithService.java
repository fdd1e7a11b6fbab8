package com.ralrevio.support.managers;

import android.app.Service;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.service.ServiceBinder;

/**
 * Binds the service from getStdServiceClass in onCreate and unbinds it in onDestroy. Polls reach
 * subclasses only once the service is bound.
 */
public abstract class StdActivityWithService extends StdActivity {

    @Nullable
    private StdService mStdService;

    private final ServiceBinder mBinder = new ServiceBinder("StdActivity") {
        @Override
        public void onServiceBound(@NonNull Service service) {
            // The bound service must be the StdService subclass from getStdServiceClass.
            mStdService = (StdService) service;
            onStdServiceBound(mStdService);
            // Polls at once on bind, so the subclass does not wait for the next timer tick.
            StdActivityWithService.this.onPoll(mStdService);
        }
    };

    /**
     * Override this to return your StdService subclass
     */
    @NonNull
    protected abstract Class<? extends StdService> getStdServiceClass();

    /**
     * Called when a service is bound.
     * <p>
     * Override to complete your onCreate init.
     */
    protected void onStdServiceBound(@NonNull StdService stdService) {
    }

    /**
     * Called by StdActivity on poll timer.
     * <p>
     * Note. Will not be called if service is not bound.
     */
    protected abstract void onPoll(@NonNull StdService stdService);

    @Nullable
    public StdService getStdService() {
        return mStdService;
    }

    protected void stopStdService() {
        // Does nothing before the service is bound.
        if (mStdService != null) {
            mStdService.stopSelf();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        mBinder.bind(this, getStdServiceClass());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBinder.unbind();
    }

    @Override
    protected final void onPoll() {
        if (mStdService != null) {
            onPoll(mStdService);
        }
    }
}
