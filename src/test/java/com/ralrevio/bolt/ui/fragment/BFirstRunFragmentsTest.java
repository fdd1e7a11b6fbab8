/*
 * Sets GMT as the default zone, presses RIGHT five times to reach the time-zone page, then presses
 * UP. It checks that the default zone became one hour east.
 */
package com.ralrevio.bolt.ui.fragment;

import static org.junit.Assert.assertEquals;

import com.ralrevio.bolt.launch.LaunchApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/**
 * The first-run time-zone page, reached with the right button as a new user does: UP sets the phone's zone one hour
 * east, through the AlarmManager of the device's Android.
 */
@RunWith(RobolectricTestRunner.class)
public class BFirstRunFragmentsTest {

    @Test
    public void upOnTheTimeZonePageSetsTheZone() {
        // With GMT as the start, one hour east reads "GMT+01:00".
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        LaunchApp.start();
        // Five RIGHT presses from the first page reach the time-zone page.
        for (int page = 0; page < 5; page++) {
            LaunchApp.press("right_button.down");
        }
        LaunchApp.press("up_button.down");
        // The new zone is read back through the JVM default, which the device's AlarmManager path
        // changes.
        assertEquals("GMT+01:00", TimeZone.getDefault().getID());
    }
}
