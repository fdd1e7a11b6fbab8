/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the base of the ANT+ plugin access classes (PCCs). Access is granted when the
 * ANT+ plugins app is installed; the device is then searched for, and only the caller playing the
 * radio reports it: getAccessed() lists the accesses granted, and setDeviceState reports the device's state.
 */
public abstract class AntPluginPcc {

    static final String PLUGINS_PACKAGE = "com.dsi.ant.plugins.antplus";

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    private static final List<AntPluginPcc> sAccessed = new ArrayList<>();

    private DeviceState mDeviceState = DeviceState.SEARCHING;

    int mAntDeviceNumber;

    IDeviceStateChangeReceiver mDeviceStateChangeReceiver;

    protected AntPluginPcc() {
    }

    public static String getInstalledPluginsVersionString(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PLUGINS_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static boolean isPluginsInstalled(Context context) {
        return getInstalledPluginsVersionString(context) != null;
    }

    /** Answers a request for access on the main thread, as the plugins do. */
    protected static <T extends AntPluginPcc> void requestAccess(Context context, int antDeviceNumber, final T pcc,
            final IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        final boolean installed = isPluginsInstalled(context);
        pcc.mAntDeviceNumber = antDeviceNumber;
        pcc.mDeviceStateChangeReceiver = stateReceiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (installed) {
                    synchronized (sAccessed) {
                        sAccessed.add(pcc);
                    }
                    resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, pcc.getCurrentDeviceState());
                } else {
                    resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
                }
            }
        });
    }

    public void releaseAccess() {
        mDeviceState = DeviceState.CLOSED;
        mDeviceStateChangeReceiver = null;
        synchronized (sAccessed) {
            sAccessed.remove(this);
        }
    }

    public DeviceState getCurrentDeviceState() {
        return mDeviceState;
    }

    /** The device number asked for; 0 asks for any device of the type. */
    public int getAntDeviceNumber() {
        return mAntDeviceNumber;
    }

    /** The plugins' side: the accesses granted and not released, oldest first. */
    public static List<AntPluginPcc> getAccessed() {
        synchronized (sAccessed) {
            return new ArrayList<>(sAccessed);
        }
    }

    /** The plugins' side: the device's new state, reported to the state receiver given with the request. */
    public void setDeviceState(DeviceState newDeviceState) {
        mDeviceState = newDeviceState;
        IDeviceStateChangeReceiver receiver = mDeviceStateChangeReceiver;
        if (receiver != null) receiver.onDeviceStateChange(newDeviceState);
    }

    /** The stand-in gets no plugin events: the caller playing the device hands values to the receivers. */
    protected void handlePluginEvent(Message message) {
    }

    protected String getPluginPrintableName() {
        return getClass().getSimpleName();
    }

    protected int getRequiredServiceVersionForBind() {
        return 0;
    }

    /** The stand-in binds to no plugin service. */
    protected Intent getServiceBindIntent() {
        return null;
    }
}
