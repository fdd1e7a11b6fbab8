/*
 * Enables sensor upgrade notifications that open a plain Activity, posts upgrade notifications for
 * sensors 1 and 2, and reads the second back from the shadowed NotificationManager. Its content
 * intent must carry sensor id 2 in PENDING_SENSOR_UPGRADE_SENSOR_ID, so each notification keeps
 * its own sensor rather than the last one posted.
 */
package com.ralrevio.support.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ProductType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sensor upgrade notifications: tapping one opens the app with that notification's sensor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StdFwuUserRequestTest {

    @Test
    public void eachUpgradeNotificationCarriesItsOwnSensor() {
        Context context = RuntimeEnvironment.getApplication();
        StdFwuUserRequest.enableFwuNotification(0, Activity.class);

        StdFwuUserRequest.showSensorUpgradeNotif(context, null, 0, 1, "First", ProductType.CATEYE_HR);
        // Both posts use proxy 0, so they differ only in sensor id and name.
        StdFwuUserRequest.showSensorUpgradeNotif(context, null, 0, 2, "Second", ProductType.CATEYE_HR);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification second = shadowOf(nm).getNotification(20002); // 20000 + 100 * proxy + sensor
        // A missing extra would give the default -1 and fail the check.
        assertEquals(2, shadowOf(second.contentIntent).getSavedIntent()
                .getIntExtra("PENDING_SENSOR_UPGRADE_SENSOR_ID", -1));
    }
}
