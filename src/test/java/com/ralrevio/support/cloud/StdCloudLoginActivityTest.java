package com.ralrevio.support.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.facebook.login.widget.LoginButton;
import com.ralrevio.bolt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloud sign-in screen, opened as Android opens it: the Facebook SDK is set up from the manifest before the
 * screen, which shows its e-mail and password fields and the Facebook button.
 */
@RunWith(RobolectricTestRunner.class)
public class StdCloudLoginActivityTest {

    @Test
    public void opensWithItsFieldsAndTheFacebookButton() {
        StdCloudLoginActivity activity = Robolectric.buildActivity(StdCloudLoginActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.sclf_email) instanceof EditText);
        assertTrue(activity.findViewById(R.id.sclf_password) instanceof EditText);
        View facebook = activity.findViewById(R.id.sclf_facebook_login);
        assertTrue(facebook instanceof LoginButton);
        assertEquals(View.VISIBLE, facebook.getVisibility());
    }
}
