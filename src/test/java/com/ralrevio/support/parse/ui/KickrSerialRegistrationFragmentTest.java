package com.ralrevio.support.parse.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

/**
 * The registration fragment in a host activity that plays the trainer's connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KickrSerialRegistrationFragmentTest {

    public static class Host extends Activity
            implements KickrSerialRegistrationFragment.IKickrSerialRegistrationActivity {
        String serial;
        KickrSerialCheck check;

        @Override
        public SensorConnection getSensorConnection() {
            return (SensorConnection) Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{SensorConnection.class},
                    (proxy, method, args) -> method.getName().equals("getCurrentCapability") ? check : null);
        }

        @Override
        public String getSerialNumber() {
            return serial;
        }

        @Override
        public ProductType getProductType() {
            return ProductType.WAHOO_KICKR;
        }

        @Override
        public void setSerialNumber(@NonNull String text) {
            serial = text;
        }

        @Override
        public void launchAdvancedSpindown() {
        }
    }

    private static ActivityController<Host> host(String serial, KickrSerialCheck check) {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.get().serial = serial;
        controller.get().check = check;
        return controller;
    }

    private static KickrSerialRegistrationFragment add(Activity host) {
        KickrSerialRegistrationFragment fragment = new KickrSerialRegistrationFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void hostWithoutSerialYetOffersSerialEntry() {
        Host host = host(null, null).get();
        KickrSerialRegistrationFragment fragment = add(host);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.ksrf_edit_serial).getVisibility());
    }
}
