/*
 * Builds a per-install device id from the configured product type and a random number kept in
 * preferences. In onStart it pushes the app name, that id, the product number, the Android id and
 * the app version code into the FIT and TCX exporters. The random part is drawn once and stored,
 * so the id stays the same across launches.
 */
package com.ralrevio.support.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.support.export.ExporterTcx;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdFitBuilder;

import java.util.Random;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * An singleton that provides access to
 * app name, app token and app id.
 *
 */
public class StdDeviceIdManager extends StdManager {

    /**
     * Cached by get on its first call to StdApp and reused afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdDeviceIdManager sStdDeviceIdManager;

    @NonNull
    private final StdWahooProductType mStdWahooProductType;

    /**
     * Preferences named after this class; the only key this class uses is "deviceId".
     */
    private final Prefs mPrefs;

    public StdDeviceIdManager(@NonNull Context context, @NonNull StdWahooProductType stdWahooProductType) {
        super(context);
        mStdWahooProductType = stdWahooProductType;
        mPrefs = new Prefs(context, "StdDeviceIdManager");
    }

    @NonNull
    public String getAppName() {
        return mStdWahooProductType.getAppName();
    }

    @NonNull
    public String getAppToken() {
        final String productName = getProductName();
        final String appTokenIdHex = getAppTokenIdHex();

        // Example: a stored id of 255 gives the product name followed by "00FF".
        return productName + appTokenIdHex;
    }

    @NonNull
    public String getDeviceId() {
        // Returns the same value as the app token, so both identify the install in the same way.
        return getAppToken();
    }

    @NonNull
    public String getProductName() {
        return mStdWahooProductType.getProductName();
    }

    @NonNull
    public StdWahooProductType getStdWahooProductType() {
        return mStdWahooProductType;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        final Context context = getContext();

        final String appName = getAppName();
        final String appToken = getAppToken();
        // The product number is passed to the TCX exporter as a string.
        final int antProductNumber = mStdWahooProductType.getAntProductNumber();

        final long androidIdLong = AppEnv.getAndroidIdLong(context);
        final int versionCode = AppEnv.getAppVersionCode(context);

        // Fit
        StdFitBuilder.setAppInfo(mStdWahooProductType, appName, appToken, androidIdLong, versionCode);

        // Tcx
        ExporterTcx.setAppInfo(appName, "" + antProductNumber, "");
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {

    }

    //**********************************************************************************************
    // Private Methods
    //**********************************************************************************************

    @NonNull
    private String getAppTokenIdHex() {
        // %04X pads to four uppercase hex digits, and since the id is below 65535 it never needs
        // more; for example 10 becomes "000A".
        return String.format("%04X", getAppTokenIdInt());
    }

    private int getAppTokenIdInt() {
        // Integer.MIN_VALUE marks a missing preference. nextInt never returns it, so a stored id
        // is never mistaken for an unset one.
        int id = mPrefs.getInt("deviceId", Integer.MIN_VALUE);

        if (id == Integer.MIN_VALUE) {
            // The range is 0 to 65534, and the value is saved at once so that later calls and
            // launches reuse it.
            id = new Random().nextInt(65535);
            mPrefs.putInt("deviceId", id);
        }

        return id;
    }

    //**********************************************************************************************
    // Static Accessors
    //**********************************************************************************************

    /**
     * @return StdDeviceIdManager manger
     */
    @NonNull
    public static synchronized StdDeviceIdManager get() {
        // Synchronized, so concurrent first calls resolve the manager only once.
        if (sStdDeviceIdManager == null) {
            sStdDeviceIdManager = StdApp.getManager(StdDeviceIdManager.class);
        }
        return sStdDeviceIdManager;
    }
}
