/*
 * Both setters try the support action bar first, but only for an AppCompatActivity that actually
 * has one; otherwise they fall back to the platform action bar. When neither bar exists they log a
 * warning with the activity and change nothing, so callers never have to check which kind of
 * activity or bar they hold.
 */
package com.ralrevio.support.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.ralrevio.common.log.Logger;

/**
 * Sets the action bar of an activity, whichever kind it has: the support action bar of an
 * AppCompatActivity or the platform one of a plain Activity. Does nothing when there is no bar.
 */
public class StdActionBarUtils {

    @NonNull
    private static final Logger L = new Logger("StdActionBarUtils");

    public static void setTitle(@NonNull Activity activity, @StringRes int resId) {
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(resId);
                return;
            }
        }
        // An AppCompatActivity whose support bar is null also ends up here, so a platform bar it
        // may still have gets the change.
        android.app.ActionBar ab = activity.getActionBar();
        if (ab != null) {
            ab.setTitle(resId);
        } else {
            L.w("setTitle no action bar", activity);
        }
    }

    public static void setDisplayHomeAsUpEnabled(@NonNull Activity activity, boolean enabled) {
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(enabled);
                return;
            }
        }
        android.app.ActionBar ab = activity.getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(enabled);
        } else {
            L.w("setDisplayHomeAsUpEnabled no action bar", activity);
        }
    }
}
