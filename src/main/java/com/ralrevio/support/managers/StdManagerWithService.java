/*
 * Ties a manager's lifecycle to a bound service of the class given to the constructor. onStart
 * asks a ServiceBinder to bind with the manager's context, and the binder's callback logs and then
 * calls the subclass's onServiceBound, which is the point from which the service can be used.
 * onStop runs stopAndUnbind, which takes the service out of the foreground, stops it and unbinds.
 * Overrides of onStart and onStop are marked as required to call super.
 */
package com.ralrevio.support.managers;

import android.app.Service;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.service.ServiceBinder;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Extend this class on the managers that depend on a service.
 */
public abstract class StdManagerWithService extends StdManager {

    @NonNull
    private final Class<? extends StdService> mServiceClass;

    @NonNull
    private final ServiceBinder mServiceBinder;

    protected StdManagerWithService(@NonNull Context context, @NonNull Class<? extends StdService> serviceClass) {
        super(context);
        mServiceClass = serviceClass;
        mServiceBinder = new ServiceBinder(mServiceClass, mServiceClass.getName()) {

            @Override
            public void onServiceBound(Service service) {
                StdManagerWithService.this.L().v("<< ServiceBinder onServiceBound", service);
                // Forwards to the subclass only after the bind has completed.
                StdManagerWithService.this.onServiceBound();
            }

        };
    }

    @Nullable
    protected StdService getService() {
        // Nullable, so callers must check the result before using the service.
        return (StdService) mServiceBinder.getService();
    }

    @NonNull
    protected Class<? extends StdService> getServiceClass() {
        return mServiceClass;
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {

        // Bind the service and wait for onServiceBound() to be called
        L().v(">> ServiceBinder bind in onStart");
        mServiceBinder.bind(getContext());
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
        L().v("onStop");

        stopAndUnbind();
    }

    protected void stopAndUnbind() {
        L().v("stopAndUnbind");

        // With no bound service, only a warning is logged, but unbind still runs below.
        Service service = mServiceBinder.getService();
        if (service != null) {
            // stopForeground(true) also removes the foreground notification before stopSelf asks
            // the service to end.
            service.stopForeground(true);
            service.stopSelf();
        }
        else {
            L().w("stopService cannot stop, no service");
        }

        mServiceBinder.unbind();
    }

    @NonNull
    protected abstract Logger L();


    /**
     * Hook for when ServiceBinder onServiceBound has been called.
     * {@link #onStart()}
     */
    protected abstract void onServiceBound();



}
