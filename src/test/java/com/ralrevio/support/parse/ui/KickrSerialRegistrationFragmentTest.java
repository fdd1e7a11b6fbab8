package com.ralrevio.support.parse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.ralrevio.bolt.launch.StandIns;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;
import com.ralrevio.support.parse.ParseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;

/**
 * The registration fragment in a host activity that plays the trainer's connection and its serial
 * check; the spindown query and the registration go to the Parse stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KickrSerialRegistrationFragmentTest {

    /**
     * Host activity for the fragment; tests set serial and check directly once the activity is set
     * up.
     */
    public static class Host extends Activity
            implements KickrSerialRegistrationFragment.IKickrSerialRegistrationActivity {
        String serial;
        KickrSerialCheck check;

        @Override
        public SensorConnection getSensorConnection() {
            // A dynamic proxy answers getCurrentCapability with the check field, read at each
            // call, and returns null from every other method.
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

    /**
     * Capability that keeps the listener the fragment registers so the test can call it; every
     * action is ignored and the state is always READY.
     */
    static class Check implements KickrSerialCheck, Capability {
        Listener listener;

        @Override
        public void addListener(@NonNull Listener listener) {
            this.listener = listener;
        }

        @Override
        public void removeListener(@NonNull Listener listener) {
        }

        @Override
        public void setInputSerial(@NonNull String serialInput) {
        }

        @Override
        public void setInputBrakeStrength(double brakeStrength) {
        }

        @Override
        public void rejectAdvSpindown() {
        }

        @Override
        public void begin() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public KickrSerialCheckState getState() {
            return KickrSerialCheckState.READY;
        }
    }

    /**
     * setup takes the activity to resumed before the fields are set, so they only reach fragments
     * added after this returns.
     */
    private static ActivityController<Host> host(String serial, KickrSerialCheck check) {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.get().serial = serial;
        controller.get().check = check;
        return controller;
    }

    private static KickrSerialRegistrationFragment add(Activity host) {
        KickrSerialRegistrationFragment fragment = new KickrSerialRegistrationFragment();
        // commitNow creates the fragment and its view at once, so getView can be used right after.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Starts a host whose check asks for the brake strength, so the fragment queries the spindown result. */
    private static ActivityController<Host> askBrakeStrength() {
        Check check = new Check();
        ActivityController<Host> host = host("16TR20123456", check);
        add(host.get()).refreshView();
        // Relies on the fragment having registered its listener on the check by now; addListener
        // is the only way it gets set.
        check.listener.onRequireInputBrakeStrength();
        return host;
    }

    /** Runs the main looper until the tag has logged count lines holding one of the texts. */
    private static void awaitLogged(String tag, int count, String... texts) {
        // Sums, over all of the tag's log items so far, one for each text an item contains, and
        // polls through StandIns.await with the bound 30 until that sum reaches count.
        assertTrue(tag + " logged no answer", StandIns.await(() -> {
            int logged = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                for (String text : texts) {
                    logged += item.msg.contains(text) ? 1 : 0;
                }
            }
            return logged >= count;
        }, 30));
    }

    @Test
    public void hostWithoutSerialYetOffersSerialEntry() {
        // No serial yet and no check, so the serial entry field must be shown.
        Host host = host(null, null).get();
        KickrSerialRegistrationFragment fragment = add(host);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.ksrf_edit_serial).getVisibility());
    }

    @Test
    public void spindownResultAfterTheCheckOrTheScreenWentIsDropped() throws Exception {
        // Sets the app logger to INFO so the awaited query lines can be found in ShadowLog.
        Logger.setLogLevel(Log.INFO);
        ParseUtils.initialize(RuntimeEnvironment.getApplication());
        // The check is cleared after the request, so the query's answer finds no check on the
        // host.
        askBrakeStrength().get().check = null;
        awaitLogged("ParseSpindownResult", 1, "query ParseQuery.findInBackground() OK");
        // Second round: the activity is destroyed before the answer. ShadowLog still holds the
        // first round's line, so two OK lines are awaited.
        askBrakeStrength().pause().stop().destroy();
        awaitLogged("ParseSpindownResult", 2, "query ParseQuery.findInBackground() OK");
    }

    @Test
    public void registrationResultAfterTheScreenWentIsDropped() throws Exception {
        Logger.setLogLevel(Log.INFO);
        ParseUtils.initialize(RuntimeEnvironment.getApplication());
        ActivityController<Host> host = host("16TR20123456", null);
        // A serial and no check. The submit click starts the registration, and the activity is
        // destroyed before its answer.
        add(host.get()).getView().findViewById(R.id.ksrf_submit).performClick();
        host.pause().stop().destroy();
        // Either a save line or a failed-query line shows the answer came back after the screen
        // was gone.
        awaitLogged("ParseKickrRegistration", 1, "register save", "register query FAILED");
    }
}
