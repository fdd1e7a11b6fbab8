/*
 * Counts firmware upgrade outcomes in a Parse class, with one row per combination of device
 * manufacturer, model, SDK level, product type, app version and three BLE connector settings.
 * saveResult needs an available network. It reads the settings, then asynchronously looks for a
 * matching row and creates one if none is found. It then increments the column named by the result
 * key and saves the row in the background. saveResult returns before anything is stored, and only
 * log lines report the outcome.
 */
package com.ralrevio.support.parse;

import android.content.Context;
import android.support.annotation.NonNull;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.connector.HardwareConnectorCfg;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.List;

public class ParseAndroidFwuResults {

    @NonNull
    private static final Logger L = new Logger("ParseAndroidFwuResults");

    /**
     * The same class name is used both for the lookup and for any newly created row.
     */
    @NonNull
    private static final String PARSE_CLASS = "AndroidFwuResults";

    public static void saveResult(@NonNull Context context, @NonNull final ProductType productType, @NonNull final FirmwareUpgrade.FirmwareUpgradeResult firmwareUpgradeResult) {
        if (!NetworkChecker.isNetworkAvailable(context, true)) {
            L.w("saveResult no wifi");
            return;
        }

        // These values are read once here and captured by the callbacks, so the query and a newly
        // created row carry identical match values.
        final HardwareConnectorCfg cfg = new HardwareConnectorCfg(context);
        final int btleGattRefreshMode = cfg.getBtleGattRefreshMode().getCode();
        final int btleConnectionEventDelayMs = cfg.getBtleConnectionEventDelayMs();
        final boolean btleToggleOnCharChangeImminent = cfg.isBtleToggleOnCharChangeImminent();
        final String versionName = AppEnv.getVersionName(context);

        ParseQuery<ParseObject> query = ParseQuery.getQuery(PARSE_CLASS);
        query.whereEqualTo("manufacturer", android.os.Build.MANUFACTURER);
        query.whereEqualTo("model", android.os.Build.MODEL);
        query.whereEqualTo("sdk", android.os.Build.VERSION.SDK_INT);
        query.whereEqualTo("productType", productType.getCode());
        query.whereEqualTo("appVersion", versionName);
        query.whereEqualTo("btleGattRefreshMode", btleGattRefreshMode);
        query.whereEqualTo("btleConnectionEventDelayMs", btleConnectionEventDelayMs);
        query.whereEqualTo("btleToggleOnCharChangeImminent", btleToggleOnCharChangeImminent);

        L.i(">> ParseQuery findInBackground in saveResult");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException parseException) {
                boolean ok = parseException == null && objects != null;
                L.iw(ok, "<< ParseQuery findInBackground done in saveResult", ParseUtils.toString(parseException));

                ParseObject object = null;
                // When several rows match, only the first one is updated.
                if (objects != null && !objects.isEmpty()) {
                    L.i("saveResult object found");
                    object = objects.get(0);
                }

                // This is reached when the query found no row or returned no list at all. The new
                // row gets the same eight match fields, so later queries with the same settings
                // find it.
                if (object == null) {
                    L.i("saveResult no object found, creating");
                    object = new ParseObject(PARSE_CLASS);
                    object.put("manufacturer", android.os.Build.MANUFACTURER);
                    object.put("model", android.os.Build.MODEL);
                    object.put("sdk", android.os.Build.VERSION.SDK_INT);
                    object.put("productType", productType.getCode());
                    object.put("appVersion", versionName);
                    object.put("btleGattRefreshMode", btleGattRefreshMode);
                    object.put("btleConnectionEventDelayMs", btleConnectionEventDelayMs);
                    object.put("btleToggleOnCharChangeImminent", btleToggleOnCharChangeImminent);
                }

                final String resultStr = firmwareUpgradeResult.getKey();
                // A missing column counts as 0. A row holding 4 for this result goes to 5, and a
                // freshly created row gets 1.
                final int count = ParseUtils.getInt(object, resultStr, 0) + 1;

                L.i("saveResult", resultStr, count);

                object.put(resultStr, count);

                L.i(">> ParseObject saveInBackground in saveResult");
                // The new count is computed on the device and sent as a plain value.
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException parseException) {
                        boolean ok = parseException == null;
                        L.ie(ok, "<< ParseObject saveInBackground done in saveResult", parseException);
                    }
                });
            }
        });
    }
}
