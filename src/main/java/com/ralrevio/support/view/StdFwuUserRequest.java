/*
 * Asks the user to confirm a firmware upgrade for a sensor and then starts it, either in the app
 * or by handing off to a separate utility app. For a local sensor, requestLocalSensorFwu shows
 * current and available versions and, on confirmation, calls the sensor's own upgrade, falling
 * back to the utility for some product types. For a remote sensor, the request can be posted as a
 * notification whose Intent carries the sensor details as extras. checkRequestSensorFwu reads
 * those extras back when the main activity starts and shows the remote confirmation dialog. Both
 * hand-off paths cancel the notification using the same id formula, then exit the app.
 */
package com.ralrevio.support.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.util.WahooUtilityLauncher;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.resources.ProductTypeResources;
import com.ralrevio.support.stdprocessors.StdRemoteSensor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorFwuUtils;

/**
 * Queries the user and takes the appropriate action based on said user requests
 */
public class StdFwuUserRequest {

    @NonNull
    private static final String TAG = "StdFwuUserRequest";

    /**
     * Extra keys written by showSensorUpgradeNotif and read back and removed by
     * checkRequestSensorFwu; the two methods must agree on them.
     */
    private static final String PENDING_SENSOR_UPGRADE_APP_TOKEN = "PENDING_SENSOR_UPGRADE_APP_TOKEN";
    private static final String PENDING_SENSOR_UPGRADE_SENSOR_ID = "PENDING_SENSOR_UPGRADE_SENSOR_ID";
    private static final String PENDING_SENSOR_UPGRADE_PROXY_SENSOR_ID = "PENDING_SENSOR_UPGRADE_PROXY_SENSOR_ID";
    private static final String PENDING_SENSOR_UPGRADE_PRODUCT_TYPE = "PENDING_SENSOR_UPGRADE_PRODUCT_TYPE";
    private static final String PENDING_SENSOR_UPGRADE_PROXY_PRODUCT_TYPE = "PENDING_SENSOR_UPGRADE_PROXY_PRODUCT_TYPE";
    private static final String PENDING_SENSOR_UPGRADE_DISPLAY_NAME = "PENDING_SENSOR_UPGRADE_DISPLAY_NAME";

    /**
     * With createNotifId, proxy 2 and sensor 5 give 20000 + 200 + 5 = 20205.
     */
    private static final int NOTIF_ID_SENSOR_UPGRADE = 20000; // base of the ids made by createNotifId

    /**
     * Set only by enableFwuNotification; while it is null, showSensorUpgradeNotif posts nothing.
     */
    @Nullable private static Class<? extends Activity> sMainActivityClass;
    /**
     * Zero means no large icon is set on the notification.
     */
    @DrawableRes private static int sAppIcon;

    public static void enableFwuNotification(@DrawableRes int appIcon, @NonNull Class<? extends Activity> appClass) {
        sAppIcon = appIcon;
        sMainActivityClass = appClass;
    }

    /**
     * Handles a pending sensor upgrade request carried by the Intent that started the activity
     *
     * @param activity the apps main activity
     * @param data the Intent that started the activity (holds the pending upgrade requirements)
     */
    @SuppressLint("NewApi")
    public static boolean checkRequestSensorFwu(@NonNull Activity activity, @NonNull Intent data) {
        // Missing extras fall back to null for strings, -1 for sensor id and product codes, and 0
        // for the proxy id.
        String appToken = data.getStringExtra(PENDING_SENSOR_UPGRADE_APP_TOKEN);
        int sensorId = data.getIntExtra(PENDING_SENSOR_UPGRADE_SENSOR_ID, -1);
        int proxySensorId = data.getIntExtra(PENDING_SENSOR_UPGRADE_PROXY_SENSOR_ID, 0);

        ProductType productType = ProductType.fromCode(data.getIntExtra(PENDING_SENSOR_UPGRADE_PRODUCT_TYPE, -1));
        ProductType proxyProductType = ProductType.fromCode(data.getIntExtra(PENDING_SENSOR_UPGRADE_PROXY_PRODUCT_TYPE, -1));
        String displayName = data.getStringExtra(PENDING_SENSOR_UPGRADE_DISPLAY_NAME);

        // Clearing the extras means a later call on the same Intent finds nothing and returns
        // false, so one notification tap leads to at most one dialog.
        data.removeExtra(PENDING_SENSOR_UPGRADE_APP_TOKEN);
        data.removeExtra(PENDING_SENSOR_UPGRADE_SENSOR_ID);
        data.removeExtra(PENDING_SENSOR_UPGRADE_PROXY_SENSOR_ID);
        data.removeExtra(PENDING_SENSOR_UPGRADE_PRODUCT_TYPE);
        data.removeExtra(PENDING_SENSOR_UPGRADE_PROXY_PRODUCT_TYPE);
        data.removeExtra(PENDING_SENSOR_UPGRADE_DISPLAY_NAME);

        // The proxy product type is not checked, because requestRemoteSensorFwu accepts a null
        // proxy type and then uses the generic message.
        if (appToken != null && sensorId >= 0 && productType != null && displayName != null) {
            Log.v(TAG, "checkRequestSensorFwu showSensorUpgradeDlg",
                    appToken, sensorId, productType, displayName);
            requestRemoteSensorFwu(activity, proxySensorId, proxyProductType, sensorId, displayName, productType);
            return true;
        } else {
            Log.v(TAG, "checkRequestSensorFwu nothing to do",
                    appToken, sensorId, productType, displayName);
            return false;
        }
    }

    /**
     * Initiates the Fwu upgrade process for a LOCAL sensor.
     * Calls {@link StdSensor#upgradeFirmware(Activity)} when user confirms the upgrade.
     *
     * @param sensor (must be local)
     */
    public static void requestLocalSensorFwu(@NonNull final Activity activity, @NonNull final StdSensor sensor) {
        // The status is read once here, and the same object supplies both version strings for the
        // dialog.
        final StdSensorFwuUtils.StdSensorFwuStatus fwuStatus = sensor.getFwuStatus();

        // Only upgrade state AVAILABLE goes on to the dialog. Any other state logs and returns without
        // asking the user.
        switch (fwuStatus.getUpgradeState()) {
            case CruxBoltUpgradeState.AVAILABLE:
                break;
            default:
                Log.v(TAG, "requestFwu", fwuStatus, "nothing to do");
                return;
        }

        String str_cur_ver = activity.getString(R.string.Current_Version);
        String fwuVersionCurrent = fwuStatus.getFwuVersionCurrent();
        // A null version is shown as an empty string rather than the text "null".
        str_cur_ver = String.format(str_cur_ver, fwuVersionCurrent == null ? "" : fwuVersionCurrent);

        String str_avb_ver = activity.getString(R.string.Available_Version);
        String fwuVersionRecommended = fwuStatus.getFwuVersionRecommended();
        str_avb_ver = String.format(str_avb_ver, fwuVersionRecommended == null ? "" : fwuVersionRecommended);

        final String devName = sensor.getDisplayName();
        final String msg = str_cur_ver + "\n\n" + str_avb_ver;
        final ProductType productType = sensor.getProductType();

        String infoUrl;

        // Only these two product types get an info URL, which decides below whether an Info button
        // is offered.
        switch (productType) {
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
                infoUrl = "http://support.vendor.example/hc/en-us/articles/217285397-ELEMNT-Software-Updates";
                break;
            default:
                infoUrl = null;
        }

        // Null when this product type has no info URL, so the dialog gets no Info label.
        final Integer neg2Label = infoUrl != null ? R.string.Info : null;

        final int pos_value = R.string.Update;
        final int neg_label = R.string.Cancel;

        Log.v(TAG, ">> UserRequest confirm in requestLocalSensorFwu");

        UserRequest.confirm(activity, 0, devName, msg, pos_value, neg2Label, neg_label, new UserRequest.ConfirmationListener() {

            @SuppressWarnings("unused")
            @Override
            protected void onConfirmation() {
                Log.v(TAG, "<< UserRequest onConfirmation in requestLocalSensorFwu");

                // The listener can run after the activity has started finishing, so the upgrade is
                // not started on a closing activity.
                if (activity.isFinishing()) {
                    Log.e(TAG, "requestLocalSensorFwu no activity");
                    return;
                }

                // A true result means the sensor's own upgrade started in the app; false sends
                // most product types to the utility app.
                boolean upgradeInApp = sensor.upgradeFirmware(activity);

                if (upgradeInApp) {
                    Log.v(TAG, "requestLocalSensorFwu in-app upgrade ok");
                } else {
                    Log.w(TAG, "requestLocalSensorFwu in-app upgrade FAILED, try utility", sensor);

                    // These three product types skip the utility hand-off, so a failed in-app
                    // upgrade only logs a warning for them.
                    if (productType == ProductType.WAHOO_ELEMNT
                            || productType == ProductType.WAHOO_ELEMNT_BOLT
                            || productType == ProductType.WAHOO_ELEMNT_RIVAL) {
                        Log.w(TAG, "requestLocalSensorFwu cannot upgrade in utility", productType);
                    } else {
                        sendFwuToUtility(sensor, activity);
                    }
                }
            }
        });
    }

    /**
     * Initiates the Fwu upgrade process for a REMOTE sensor.
     * Launches the utility app when the user confirms.
     *
     * @param proxyStdDevice the sensor the remote sensor is reached through
     * @param remoteSensorIndex index of the remote sensor on the proxy
     */
    public static void requestRemoteSensorFwu(@NonNull Activity activity, @NonNull StdSensor proxyStdDevice, int remoteSensorIndex) {
        // Looks up the remote sensor by its index on the proxy; a null result ends the request
        // with an error log and no dialog.
        StdRemoteSensor stdRemoteSensor = proxyStdDevice.getStdRemoteSensor(remoteSensorIndex);

        if (stdRemoteSensor == null) {
            Log.e(TAG, "requestRemoteSensorFwu no remoteSensor", proxyStdDevice, remoteSensorIndex);
            return;
        }

        int proxySensorId = proxyStdDevice.getSensorId();
        ProductType proxySensorType = proxyStdDevice.getProductType();
        ProductType deviceType = stdRemoteSensor.getProductType();

        // The remote sensor's index is passed as the sensorId of the overload, so the notification
        // id is built from the proxy id and that index.
        requestRemoteSensorFwu(activity, proxySensorId, proxySensorType, remoteSensorIndex, stdRemoteSensor.getDisplayName(activity), deviceType);
    }

    public static void requestRemoteSensorFwu(@NonNull final Activity activity,
                                              final int proxySensorId,
                                              @Nullable final ProductType proxySensorType,
                                              final int sensorId,
                                              @NonNull String displayName,
                                              @NonNull final ProductType productType) {
        Log.v(TAG, "requestRemoteSensorFwu", sensorId, displayName, productType);

        int msgId = R.string.remote_sensor_fwu_dlg_desc;

        // A null proxy type, which is possible when it comes from notification extras, keeps the
        // generic message.
        if (proxySensorType != null) {
            switch (proxySensorType) {
                case WAHOO_ELEMNT:
                case WAHOO_ELEMNT_BOLT:
                    msgId = R.string.remote_sensor_fwu_elemnt_dlg_desc;
                    break;
                default:
                    break;
            }
        }

        int pos_id = R.string.sensor_upgrade_dlg_pos;
        int neg_id = R.string.sensor_upgrade_dlg_neg;

        Log.v(TAG, ">> UserRequest confirm requestRemoteSensorFwu");

        UserRequest.confirm(activity, 0, displayName, msgId, pos_id, neg_id, new UserRequest.ConfirmationListener() {

            @Override
            public void onConfirmation() {
                Log.v(TAG, "<< UserRequest onConfirmation in requestRemoteSensorFwu");

                if (activity.isFinishing()) {
                    Log.e(TAG, "requestRemoteSensorFwu no activity");
                    return;
                }

                // No connection params are passed for a remote sensor, unlike sendFwuToUtility,
                // which passes a BTLE one when it finds one.
                WahooUtilityLauncher.launch(activity, productType, null);

                // Cancel notification
                NotificationManager mNotificationMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the same proxy and sensor ids as showSensorUpgradeNotif, so the
                // notification that led here is removed.
                if (mNotificationMgr != null)
                    mNotificationMgr.cancel(createNotifId(proxySensorId, sensorId));

                // The app exits and the activity finishes after launching the utility, leaving the
                // upgrade to it.
                StdApp.exit();
                activity.finish();
            }
        });
    }

    /**
     * Displays the sensor upgrade notification.
     *
     * @param appToken null for LOCAL sensors
     */
    @SuppressLint("NewApi")
    public static void showSensorUpgradeNotif(@NonNull Context context,
                                              @Nullable String appToken,
                                              int proxySensorId,
                                              int sensorId,
                                              @NonNull String displayName,
                                              @NonNull ProductType productType) {
        // Returns silently until enableFwuNotification has supplied the activity to open.
        if (sMainActivityClass == null)
            return;

    	String title = context.getString(R.string.Sensor_Upgrade_Required);

        // The extras below are what checkRequestSensorFwu reads when this activity is started from
        // the notification.
        Intent intent = new Intent(context, sMainActivityClass);
        intent.putExtra(PENDING_SENSOR_UPGRADE_APP_TOKEN, appToken);
        intent.putExtra(PENDING_SENSOR_UPGRADE_SENSOR_ID, sensorId);
        intent.putExtra(PENDING_SENSOR_UPGRADE_PROXY_SENSOR_ID, proxySensorId);
        intent.putExtra(PENDING_SENSOR_UPGRADE_PRODUCT_TYPE, productType.getCode());
        intent.putExtra(PENDING_SENSOR_UPGRADE_DISPLAY_NAME, displayName);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "StdAppServiceManager");

        builder.setSmallIcon(ProductTypeResources.getIcon(productType, false));

        if (sAppIcon != 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), sAppIcon));

        builder.setContentTitle(title);
        builder.setContentText(displayName);
        builder.setTicker(title);

        // A time of 0 is passed as the notification's timestamp.
        builder.setWhen(0);
        builder.setAutoCancel(true);

        // MAIN plus LAUNCHER makes the Intent match the app's launcher entry, and NEW_TASK is
        // needed when the activity is started from a context that is not an activity.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Using the notification id as the request code keeps one PendingIntent per sensor;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, /*reqCode*/ createNotifId(proxySensorId, sensorId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces this sensor's existing notification instead of
        // adding a second one.
        mNotificationMgr.notify(createNotifId(proxySensorId, sensorId), notification);
    }

    private static int createNotifId(int proxySensorId, int sensorId) {
        // A local sensor uses proxy 0, so sensor 7 gives 20007.
        return NOTIF_ID_SENSOR_UPGRADE + 100*proxySensorId + sensorId;
    }

    private static void sendFwuToUtility(@NonNull StdSensor sensor, @NonNull Activity activity) {
        ConnectionParams connectionParams = null;

        // Takes the first BTLE connection; if there is none, null is passed to the launcher.
        for (ConnectionParams cp : sensor.getConnectionParamsSet().getConnectionParams()) {
            if (cp.getNetworkType().isBtle()) {
                connectionParams = cp;
                break;
            }
        }

        WahooUtilityLauncher.launch(activity, sensor.getProductType(), connectionParams);

        // Cancel notification
        NotificationManager mNotificationMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationMgr != null)
            mNotificationMgr.cancel(createNotifId(0, sensor.getSensorId()));

        StdApp.exit();
        activity.finish();
    }

}
