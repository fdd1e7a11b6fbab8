/*
 * Drives the cloud login screen through sign-up and two sign-ins. A fresh email is filled into the
 * create form, and the screen finishing counts as account made. The test then reads the cloud
 * state to check the newest user. A sign-in with a wrong password must raise the invalid-password
 * toast and keep the screen open. Retyping the right password on that same screen must close it.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.ralrevio.support.R;
import com.ralrevio.support.cloud.StdCloudLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud account from its screen, against the cloud stand-in: an account made on StdCloudLoginActivity arrives
 * at the cloud; a wrong password is refused and the screen says so; the right one signs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAccountTest {

    @Test
    public void signUpThenSignIn() throws Exception {
        LaunchApp.start();
        // The timestamp makes the email new each run, so sign-up never meets an existing account.
        String email = "rider" + System.nanoTime() + "@mail.example";

        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        StdCloudLoginActivity create = Robolectric.buildActivity(StdCloudLoginActivity.class).setup().get();
        create.findViewById(R.id.sclf_switch_to_create).performClick();
        // The form switch is handled on the main looper, so the create fields are ready only after
        // it runs.
        LaunchApp.runLooper();
        type(create, R.id.sclf_email, email);
        type(create, R.id.sclf_first, "Ann");
        type(create, R.id.sclf_last, "Rider");
        type(create, R.id.sclf_password, "s3cret");
        type(create, R.id.sclf_password_conf, "s3cret");
        create.findViewById(R.id.sclf_action).performClick();
        // The screen finishing is the only success signal read here; the limit is 20.
        assertTrue("account made", StandIns.await(create::isFinishing, 20));

        JSONArray users = StandIns.cloudState().getJSONArray("users");
        // The newest account is taken as the last in the users array.
        JSONObject user = users.getJSONObject(users.length() - 1);
        assertEquals(email, user.getString("email"));
        assertEquals("Rider", user.getString("last"));

        StdCloudLoginActivity login = StandIns.signIn(email, "wrong");
        String refused = RuntimeEnvironment.getApplication().getString(R.string.Invalid_password);
        // The refusal is read from the latest toast text, compared with the app's own
        // invalid-password string.
        assertTrue("wrong password refused", StandIns.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 20));
        assertTrue(!login.isFinishing());

        // The retry uses the same screen, showing that a refused sign-in leaves it usable.
        type(login, R.id.sclf_password, "s3cret");
        login.findViewById(R.id.sclf_action).performClick();
        assertTrue("signed in", StandIns.await(login::isFinishing, 20));
    }

    /**
     * Each id must be an EditText, or the cast throws.
     */
    private static void type(StdCloudLoginActivity activity, int id, String text) {
        View view = activity.findViewById(id);
        ((EditText) view).setText(text);
    }
}
