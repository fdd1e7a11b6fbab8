/*
 * Shows a cancelable StdProgressDialog on a started Activity, cancels the dialog it created, runs
 * the main looper, and shows the progress again. A new dialog, not the cancelled one, must then be
 * showing.
 */
package com.ralrevio.support.view;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The timeout progress dialog as the user sees it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StdProgressDialogTest {

    @Test
    public void showAfterTheUserCancelledShowsADialogAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StdProgressDialog progress = new StdProgressDialog("Working");
        // Only a cancelable dialog can be cancelled by the user, which is the case under test.
        progress.setCancelable(true);

        progress.show(activity, 0);
        Dialog first = ShadowDialog.getLatestDialog();
        first.cancel(); // back pressed
        // Cancel callbacks are posted to the main looper, so the looper is drained before the
        // second show.
        shadowOf(Looper.getMainLooper()).idle();

        progress.show(activity, 0);
        Dialog second = ShadowDialog.getLatestDialog();
        // The progress object must build a fresh dialog rather than hand back the cancelled one.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }
}
