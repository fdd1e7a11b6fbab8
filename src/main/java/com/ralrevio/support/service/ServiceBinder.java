/*
 * Wraps one binding to a Service whose Binder implements IServiceBinder. bind starts the binding
 * with BIND_AUTO_CREATE and records the context. The connection callback then pulls the Service
 * out of the Binder and hands it to the subclass, and unbind releases both. mContext marks whether
 * a binding is open and mService whether the Service is connected. The two can differ, since the
 * Service arrives later and can drop while the binding stays open. One instance holds at most one
 * binding at a time.
 */
package com.ralrevio.support.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

/**
 * Binds a Service whose onBind returns an {@link IServiceBinder}, holds the Service while it is
 * connected and reports it through {@link #onServiceBound(Service)}.
 * <p>
 * The service class is given either to the constructor, then {@link #bind(Context)} is used, or
 * to {@link #bind(Context, Class)}.
 */
public abstract class ServiceBinder {

    @NonNull
    private final Logger L;

    @Nullable
    private final Class<? extends Service> mServiceClass;

    /**
     * The context the service was bound with, kept to unbind it. Null while not bound.
     */
    @Nullable
    private Context mContext;

    @Nullable
    private Service mService;

    /**
     * A single connection object is reused so the same instance passed to bindService is later
     * passed to unbindService.
     */
    @NonNull
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A Binder of another type is logged and ignored, so mService stays null and
            // onServiceBound is never called.
            if (!(binder instanceof IServiceBinder)) {
                L.e("onServiceConnected unexpected binder", name, binder);
                return;
            }
            Service service = ((IServiceBinder) binder).getService();
            L.v("onServiceConnected", name);
            mService = service;
            onServiceBound(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.w("onServiceDisconnected", name);
            // The binding itself stays open and mContext is kept, so unbind is still needed; the
            // system may reconnect later and call onServiceConnected again.
            mService = null;
        }
    };

    public ServiceBinder(@NonNull String tag) {
        this(null, tag);
    }

    public ServiceBinder(@Nullable Class<? extends Service> serviceClass, @NonNull String tag) {
        mServiceClass = serviceClass;
        L = new Logger("ServiceBinder-" + tag);
    }

    /**
     * Binds the service class given to the constructor.
     */
    public boolean bind(@NonNull Context context) {
        if (mServiceClass == null) {
            L.e("bind no service class");
            return false;
        }
        return bind(context, mServiceClass);
    }

    /**
     * Binds the given service class, creating the service if needed. A second bind before
     * {@link #unbind()} does nothing.
     */
    public boolean bind(@NonNull Context context, @NonNull Class<? extends Service> serviceClass) {
        // Any open binding blocks a new one, even for another service class, until unbind clears
        // mContext.
        if (mContext != null) {
            L.w("bind already bound", serviceClass.getSimpleName());
            return false;
        }
        L.v("bind", serviceClass.getSimpleName());
        Intent intent = new Intent(context, serviceClass);
        boolean ok = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (ok) {
            // The context is kept only when binding succeeded, so a failed bind leaves the object
            // unbound and a later unbind does nothing.
            mContext = context;
        } else {
            L.e("bind FAILED", serviceClass.getSimpleName());
        }
        return ok;
    }

    public void unbind() {
        if (mContext == null) {
            L.v("unbind not bound");
            return;
        }
        L.v("unbind");
        mContext.unbindService(mServiceConnection);
        // Both fields are cleared here because an explicit unbindService does not call
        // onServiceDisconnected; after this, bind can be called again.
        mContext = null;
        mService = null;
    }

    /**
     * @return the bound Service, null until it is connected and after {@link #unbind()}.
     */
    @Nullable
    public Service getService() {
        return mService;
    }

    public abstract void onServiceBound(@NonNull Service service);
}
