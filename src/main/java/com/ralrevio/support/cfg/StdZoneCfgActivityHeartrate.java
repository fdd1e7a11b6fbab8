/*
 * Shows and edits the user's maximum heart rate, resting heart rate and the lower bounds of
 * heart-rate zones zones[1] to zones[4], all read from and written to StdCfgManager. onCreate
 * binds the max, resting and auto-calculate rows; refreshView fills every row and rebinds the zone
 * rows each time it runs. A row click opens a bpm picker whose result goes to setUserValue and is
 * followed by an immediate refresh. mStdCfgManagerListener runs only between onResume and onPause,
 * so config changes made elsewhere reach the screen only while it is resumed, and onResume redraws
 * everything to catch up.
 */
package com.ralrevio.support.cfg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdCfgManager.StdCfgType;
import com.ralrevio.support.managers.StdActivity;
import com.ralrevio.support.resources.StdZoneHeartrate;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdListViewItem.OnStdListViewItemClickListener;
import com.ralrevio.support.view.UserRequest;
import com.ralrevio.support.view.UserRequest.ConfirmationListener;
import com.ralrevio.support.view.UserRequest.PickerListener;

public class StdZoneCfgActivityHeartrate extends StdActivity {

    @NonNull
    private static final Logger L = new Logger("StdZoneCfgActivityHeartrate");

    @Override
    @Nullable
    protected String getScreenName() {
        // A fixed, untranslated label, unlike the visible text, which comes from string resources.
        return "Edit HR Zones";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the max, resting and reset rows are bound here; the zone rows get their listeners
        // in refreshView, which first runs from onResume.
        setContentView(R.layout.std_zone_cfg_activity_heartrate);

        ((StdListViewItem) findViewByIdNonNull(R.id.szcah_max)).setOnStdListViewItemClickListener(
                new ZoneOnClickListener(StdCfgType.HR_MAX));

        ((StdListViewItem) findViewByIdNonNull(R.id.szcah_resting)).setOnStdListViewItemClickListener(
                new ZoneOnClickListener(StdCfgType.HR_RESTING));

        ((StdListViewItem) findViewByIdNonNull(R.id.szcah_reset)).setOnStdListViewItemClickListener(
                new OnStdListViewItemClickListener() {
                    @Override
                    public void onClick(@NonNull StdListViewItem listViewItem) {
                        onAutoCalculateClicked();
                    }
                });
    }

    @Override
    protected void onPause() {
        L.i("onPause");

        super.onPause();

        // Once stopped, the listener misses config changes made while paused; onResume makes up
        // for this with a full refresh.
        mStdCfgManagerListener.stop();
    }

    @Override
    protected void onResume() {
        L.i("onResume");

        super.onResume();

        // Paired with stop() in onPause so the listener is active only while resumed; the refresh
        // that follows runs without animation.
        mStdCfgManagerListener.start(this);

        refreshView(false);
    }

    /**
     * Nothing to poll; this screen is driven by row clicks and config-change callbacks.
     */
    @Override
    protected void onPoll() {
    }

    /**
     * Opens a bpm picker for one config type and saves the chosen value; refreshView creates a new
     * instance for each zone row on every refresh.
     */
    private class ZoneOnClickListener implements OnStdListViewItemClickListener {

        @NonNull
        private final StdCfgType cfgType;

        private ZoneOnClickListener(@NonNull StdCfgManager.StdCfgType cfgType) {
            this.cfgType = cfgType;
        }

        @Override
        public void onClick(@NonNull final StdListViewItem listViewItem) {
            final StdCfgManager cfg = StdCfgManager.get();
            // The null and 65535 arguments go to getValue unchanged; the result is cast to
            // Integer, so the stored value for this type must be an Integer.
            int value = (Integer) cfg.getValue(null, 65535, cfgType);

            Activity activity = getActivity();

            final String title;

            String titleFmt = getString(R.string.hr_zone_edit_dlg_title);

            // Picker lower bound: it stays 0 for zone 1 and the max and resting rows, and for zone
            // N it is one above zones[N-1]'s minimum. Example: zones[1].getMin() of 120 gives the
            // HR_ZONE_2_CEIL picker a minimum of 121.
            int min = 0;

            StdZoneHeartrate[] userZones = cfg.getUserStdHeartrateZones();

            switch (cfgType) {
                case HR_ZONE_1_CEIL:
                    title = String.format(titleFmt, userZones[1].getName(activity));
                    break;

                case HR_ZONE_2_CEIL:
                    title = String.format(titleFmt, userZones[2].getName(activity));
                    min = userZones[1].getMin() + 1;
                    break;

                case HR_ZONE_3_CEIL:
                    title = String.format(titleFmt, userZones[3].getName(activity));
                    min = userZones[2].getMin() + 1;
                    break;

                case HR_ZONE_4_CEIL:
                    title = String.format(titleFmt, userZones[4].getName(activity));
                    min = userZones[3].getMin() + 1;
                    break;
                case HR_MAX:
                case HR_RESTING:
                    // Max and resting rows use their own visible label as the dialog title.
                    title = listViewItem.getLine1();
                    break;

                default:
                    // Any other type is reported, and the click does nothing.
                    Hockey.assert_("Invalid cfgType " + cfgType);
                    return;
            }

            // Only the lower side is clamped: a stored 110 with min 121 opens the picker at 121.
            // The picker's upper limit is 255.
            if (value < min) value = min;

            UserRequest.requestPicker(activity, 0, title, null, value, min, 255, new PickerListener() {

                @NonNull
                @Override
                protected String getString(int bpm) {
                    return fmt(bpm);
                }

                @Override
                protected void onPicked(int bpm) {
                    // Saves, then redraws at once rather than waiting for the listener callback.
                    cfg.setUserValue(cfgType, bpm, null);

                    refreshView(true);

                    // Only a max-HR change offers to rebuild the zones; answering No leaves the
                    // current zone values as they are.
                    if (cfgType == StdCfgType.HR_MAX) {
                        UserRequest.confirm(StdZoneCfgActivityHeartrate.this, 0, R.string.you_have_changed_max_hr, null, R.string.Yes,
                                R.string.No, new ConfirmationListener() {

                                    @Override
                                    public void onConfirmation() {
                                        cfg.resetHrZonesFromMax();
                                    }

                                });
                    }
                }
            });
        }
    }

    /**
     * Refreshes for the six heart-rate config types; every other type is ignored.
     */
    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull StdCfgType cfgType,
                String tag) {
            switch (cfgType) {
                case HR_ZONE_1_CEIL:
                case HR_ZONE_2_CEIL:
                case HR_ZONE_3_CEIL:
                case HR_ZONE_4_CEIL:
                case HR_MAX:
                case HR_RESTING:
                    L.i("<< StdCfgManager onCfgChanged", appToken, profileId, cfgType);
                    refreshView(true);
                    break;
                default:
                    break;
            }
        }
    };

    @NonNull
    protected String fmt(double val) {
        // Rounds to a whole number but keeps the double, so X_BPM receives 142.6 as 143.0.
        val = Math.round(val);

        String fmt = getString(R.string.X_BPM);

        return String.format(fmt, val);
    }

    /**
     * Rewrites every row and binds a new ZoneOnClickListener to each zone row on each call. It
     * reads zones[1] to zones[4] but not zones[0], so the array must hold at least five entries.
     */
    protected void refreshView(boolean animate) {
        StdCfgManager cfg = StdCfgManager.get();

        StdZoneHeartrate[] zones = cfg.getUserStdHeartrateZones();

        ((StdListViewItem) findViewByIdNonNull(R.id.szcah_max)).setValue(fmt(cfg.getUserHrMax()), animate);
        ((StdListViewItem) findViewByIdNonNull(R.id.szcah_resting)).setValue(fmt(cfg.getUserHrResting()), animate);

        StdListViewItem item2 = (StdListViewItem) findViewByIdNonNull(R.id.szcah_floor2);
        item2.setLine1(zones[1].getName(this), animate);
        // Each zone row shows that zone's lower bound after a "> " prefix.
        item2.setValue("> " + fmt(zones[1].getMin()), animate);
        // The row showing zones[N]'s minimum edits HR_ZONE_N_CEIL; the same pairing holds for the
        // three rows below.
        item2.setOnStdListViewItemClickListener(new ZoneOnClickListener(StdCfgType.HR_ZONE_1_CEIL));

        StdListViewItem item3 = (StdListViewItem) findViewByIdNonNull(R.id.szcah_floor3);
        item3.setLine1(zones[2].getName(this), animate);
        item3.setValue("> " + fmt(zones[2].getMin()), animate);
        item3.setOnStdListViewItemClickListener(new ZoneOnClickListener(StdCfgType.HR_ZONE_2_CEIL));

        StdListViewItem item4 = (StdListViewItem) findViewByIdNonNull(R.id.szcah_floor4);
        item4.setLine1(zones[3].getName(this), animate);
        item4.setValue("> " + fmt(zones[3].getMin()), animate);
        item4.setOnStdListViewItemClickListener(new ZoneOnClickListener(StdCfgType.HR_ZONE_3_CEIL));

        StdListViewItem item5 = (StdListViewItem) findViewByIdNonNull(R.id.szcah_floor5);
        item5.setLine1(zones[4].getName(this), animate);
        item5.setValue("> " + fmt(zones[4].getMin()), animate);
        item5.setOnStdListViewItemClickListener(new ZoneOnClickListener(StdCfgType.HR_ZONE_4_CEIL));
    }

    private void onAutoCalculateClicked() {
        final StdCfgManager cfg = StdCfgManager.get();

        String msgFmt = getString(R.string.reset_all_hr_zones);
        // Age in years, taken from the stored date of birth, fills the single placeholder in the
        // confirmation text.
        int age = cfg.getUserDob().getAgeInYears();
        String message = String.format(msgFmt, age);

        UserRequest.confirm(this, 0, R.string.auto_calc, message, R.string.Yes, R.string.Cancel, new ConfirmationListener() {
            @Override
            public void onConfirmation() {
                // No explicit refresh here; the rows update only if this reset reports a change to
                // one of the heart-rate types that mStdCfgManagerListener handles.
                cfg.resetUserHrFromAge();
            }
        });
    }

    /**
     * Starts this screen from the given activity using an intent with no extras.
     */
    public static void launch(@NonNull Activity activity) {
        Intent intent = new Intent(activity, StdZoneCfgActivityHeartrate.class);
        activity.startActivity(intent);
    }

}
