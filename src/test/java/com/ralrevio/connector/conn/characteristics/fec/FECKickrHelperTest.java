package com.ralrevio.connector.conn.characteristics.fec;

import static com.ralrevio.connector.ConnectorFixtures.bytes;
import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.support.annotation.NonNull;

import com.ralrevio.connector.ConnectorFixtures;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.connections.params.ProductType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The FE-C wind resistance page (50) carries the wind coefficient and the wind speed together: setting one sends
 * the other as last set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FECKickrHelperTest {

    @Test
    public void eachWindSettingKeepsTheOther() {
        final List<byte[]> sent = new ArrayList<>();
        FECKickrHelper helper = new FECKickrHelper(new Observer(sent));

        helper.sendSetSimModeWindResistance(0.5f);
        helper.sendSetSimModeWindSpeed(2.5f); // m/s, 9 km/h
        // wind resistance coefficient (0.01 kg/m), wind speed (km/h, +127), drafting factor not set
        assertArrayEquals(bytes(0x32, 0xFF, 0xFF, 0xFF, 0xFF, 50, 127 + 9, 0xFF), sent.get(1));

        helper.sendSetSimModeWindResistance(0.4f);
        assertArrayEquals(bytes(0x32, 0xFF, 0xFF, 0xFF, 0xFF, 40, 127 + 9, 0xFF), sent.get(2));
    }

    /** An ANT trainer taking every acknowledged page. */
    private static final class Observer extends ConnectorFixtures.HelperObserver implements ANTHelper.Observer {

        private final List<byte[]> mSent;

        Observer(List<byte[]> sent) {
            super(ProductType.GENERIC_FITNESS_EQUIPMENT);
            mSent = sent;
        }

        @Override
        public boolean sendAcknowledgedData(@NonNull Object callbackId, @NonNull byte[] value) {
            return mSent.add(value);
        }

        @Override
        public int getAntDeviceNumber() {
            return 4567;
        }
    }
}
