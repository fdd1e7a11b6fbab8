/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;

/** Stand-in for the ANT radio service binding: the binder it gets, its adapter and its channels. */
public class AntService {

    static final String SERVICE_PACKAGE = "com.dsi.ant.service.socket";
    static final String USB_SERVICE_PACKAGE = "com.dsi.ant.usbservice";
    static final String BIND_ACTION = "com.dsi.ant.bind.AntService";

    private final IBinder mBinder;
    private final AntChannelProvider mChannelProvider = new AntChannelProvider();
    private final AntAdapterProvider mAdapterProvider = new AntAdapterProvider();

    /**
     * The binder is only stored and no call goes through it; the providers are local objects,
     * whereas the SDK's AntService talks to the ANT radio service over the binder.
     */
    public AntService(IBinder binder) {
        mBinder = binder;
    }

    /** Binds the ANT radio service of the device; false when it is not installed. */
    public static boolean bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(BIND_ACTION);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, "com.dsi.ant.service.AntService"));
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context, SERVICE_PACKAGE);
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context, SERVICE_PACKAGE);
        return info == null ? 0 : info.versionCode;
    }

    static PackageInfo packageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public AntAdapterProvider getAdapterProvider() throws android.os.RemoteException, com.dsi.ant.channel.UnsupportedFeatureException {
        return mAdapterProvider;
    }

    public AntChannelProvider getChannelProvider() throws android.os.RemoteException {
        return mChannelProvider;
    }
}
