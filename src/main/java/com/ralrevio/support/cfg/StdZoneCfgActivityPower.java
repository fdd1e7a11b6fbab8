/*
 * Shows and edits the user's FTP, the number of power zones (six, seven or eight) and the lower
 * bound of every zone after the first. onCreate binds the FTP, zone-count and auto-calculate rows.
 * refreshView runs on create, on resume and after each local edit; it fills all rows from
 * StdCfgManager, shows or hides the seventh and eighth rows by zone count, and rebinds a
 * ZoneOnClickListener to each editable zone row. Edits go through StdCfgManager.
 * mStdCfgManagerListener, active only between onResume and onPause, also refreshes on any
 * zone-ceiling or zone-count change. Saving a new FTP then offers to recalculate all zones from
 * it.
 */
package com.ralrevio.support.cfg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdCfgManager.StdCfgType;
import com.ralrevio.support.managers.StdActivity;
import com.ralrevio.support.resources.StdZonePower;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdListViewItem.OnStdListViewItemClickListener;
import com.ralrevio.support.view.StdListViewItem.OnStdListViewItemOptionSelectedListener;
import com.ralrevio.support.view.UserRequest;
import com.ralrevio.support.view.UserRequest.ConfirmationListener;
import com.ralrevio.support.view.UserRequest.IntListener;

public class StdZoneCfgActivityPower extends StdActivity {

    @NonNull
    private static final Logger L = new Logger("StdZoneCfgActivityPower");

    @Override
    @Nullable
    protected String getScreenName() {
        // A fixed, untranslated label, unlike the visible text, which comes from string resources.
        return "Edit PWR Zones";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three fixed rows are bound once here; the zone rows are bound in refreshView because
        // which ones are visible depends on the zone count.
        setContentView(R.layout.std_zone_cfg_activity_power);

        ((StdListViewItem) findViewByIdNonNull(R.id.szcap_ftp))
                .setOnStdListViewItemClickListener(new OnStdListViewItemClickListener() {
                    @Override
                    public void onClick(@NonNull StdListViewItem listViewItem) {
                        onFtpClicked();
                    }
                });

        ((StdListViewItem) findViewByIdNonNull(R.id.szcap_count))
                .setOnStdListViewItemOptionSelectedListener(
                        new OnStdListViewItemOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(@NonNull StdListViewItem listViewItem,
                                    int option) {
                                onPowerZoneOptionSelected(option);
                            }
                        });

        ((StdListViewItem) findViewByIdNonNull(R.id.szcap_auto_calculate))
                .setOnStdListViewItemClickListener(new OnStdListViewItemClickListener() {
                    @Override
                    public void onClick(@NonNull StdListViewItem listViewItem) {
                        onAutoCalculateClicked();
                    }
                });

        // Fills the rows straight away; onResume refreshes again, so the first display runs
        // refreshView twice.
        refreshView(false);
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

        // Paired with stop() in onPause so the listener is active only while resumed.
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
     * Prompts for one zone's lower bound in watts and stores it if it is at least one above the
     * previous zone's lower bound.
     */
    private class ZoneOnClickListener implements OnStdListViewItemClickListener {

        @NonNull
        private final StdCfgManager.StdCfgType cfgType;

        private ZoneOnClickListener(@NonNull StdCfgManager.StdCfgType cfgType) {
            this.cfgType = cfgType;
        }

        @Override
        public void onClick(@NonNull StdListViewItem listViewItem) {
            Activity activity = getActivity();

            final String title;

            String titleFmt = getString(R.string.pwr_zone_edit_dlg_title);

            int value = 0;
            // min stays 0 for PWR_ZONE_1_CEIL, so for that zone only negative entries are refused.
            int min = 0;

            StdZonePower[] zones = StdCfgManager.get().getUserStdPowerZones();

            switch (cfgType) {
                case PWR_ZONE_1_CEIL:
                    title = String.format(titleFmt, zones[1].getName(activity));
                    value = zones[1].getMin();
                    break;
                case PWR_ZONE_2_CEIL:
                    title = String.format(titleFmt, zones[2].getName(activity));
                    // PWR_ZONE_N_CEIL opens at zones[N]'s minimum and must stay above
                    // zones[N-1]'s. Example: zones[2] at 150 and zones[1] at 110 open the prompt
                    // at 150 and require at least 111.
                    value = zones[2].getMin();
                    min = zones[1].getMin() + 1;
                    break;
                case PWR_ZONE_3_CEIL:
                    title = String.format(titleFmt, zones[3].getName(activity));
                    value = zones[3].getMin();
                    min = zones[2].getMin() + 1;
                    break;
                case PWR_ZONE_4_CEIL:
                    title = String.format(titleFmt, zones[4].getName(activity));
                    value = zones[4].getMin();
                    min = zones[3].getMin() + 1;
                    break;
                case PWR_ZONE_5_CEIL:
                    title = String.format(titleFmt, zones[5].getName(activity));
                    value = zones[5].getMin();
                    min = zones[4].getMin() + 1;
                    break;
                case PWR_ZONE_6_CEIL:
                    title = String.format(titleFmt, zones[6].getName(activity));
                    value = zones[6].getMin();
                    min = zones[5].getMin() + 1;
                    break;
                case PWR_ZONE_7_CEIL:
                    title = String.format(titleFmt, zones[7].getName(activity));
                    value = zones[7].getMin();
                    min = zones[6].getMin() + 1;
                    break;
                default:
                    // Any other type is reported, and the click does nothing.
                    Hockey.assert_("Invalid cfgType " + cfgType);
                    return;
            }

            // Copied into a final local so the anonymous IntListener can read it.
            final int minWatts = min;

            UserRequest.requestInt(activity, 0, title, null, value, R.string.zone_ceiling_const,
                    new IntListener() {
                        @Override
                        public void onInt(int newWatts) {
                            // The bound is checked after entry, not in the prompt. A value equal
                            // to minWatts is accepted, and no upper limit is applied. A rejected
                            // value leaves the config unchanged.
                            if (newWatts < minWatts) {
                                toastShort("Must be greater than " + minWatts + "watts");
                            } else {
                                // Saved and redrawn at once; the listener may refresh again when
                                // the change is reported.
                                StdCfgManager.get().setUserValue(cfgType, newWatts, null);
                                refreshView(true);
                            }
                        }
                    });

        }
    }

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        // Refreshes for the seven zone ceilings and the zone count, then falls through to the
        // default break. Every other type is ignored.
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId,
                @NonNull StdCfgType cfgType, String tag) {
            switch (cfgType) {
                case PWR_ZONE_1_CEIL:
                case PWR_ZONE_2_CEIL:
                case PWR_ZONE_3_CEIL:
                case PWR_ZONE_4_CEIL:
                case PWR_ZONE_5_CEIL:
                case PWR_ZONE_6_CEIL:
                case PWR_ZONE_7_CEIL:
                case PWR_ZONE_COUNT:
                    L.i("<< StdCfgManager onCfgChanged", appToken, profileId, cfgType);
                    refreshView(true);
                default:
                    break;
            }
        }
    };

    @NonNull
    private String fmt(double val) {
        // Rounded, then cast to int for the X_W format, so 249.5 is shown as 250.
        val = Math.round(val);

        String fmt = getString(R.string.X_W);

        return String.format(fmt, (int) val);
    }

    /**
     * Asks before rebuilding every zone from the current FTP. It is called both from its own row
     * and after a new FTP is saved.
     */
    private void onAutoCalculateClicked() {
        final StdCfgManager cfg = StdCfgManager.get();

        String msgFmt = getString(R.string.reset_all_power_zones);
        // The stored FTP fills the message placeholder; zones are rebuilt only if the user
        // confirms.
        int ftp = cfg.getUserFtp();
        String message = String.format(msgFmt, ftp);

        UserRequest.confirm(getActivity(), 0, R.string.auto_calc, message, R.string.Yes,
                R.string.Cancel, new ConfirmationListener() {
                    @Override
                    public void onConfirmation() {
                        cfg.resetUserPowerZonesFromFtp();
                        // Redraws explicitly after the reset, in addition to any refresh the
                        // listener triggers.
                        refreshView(true);
                    }
                });
    }

    /**
     * Prompts for a new FTP, starting from the stored one.
     */
    private void onFtpClicked() {
        int ftp = StdCfgManager.get().getUserFtp();

        UserRequest.requestInt(getActivity(), 0, R.string.ftp_prompt, null, ftp,
                null, new IntListener() {
                    @Override
                    public void onInt(int newFtp) {
                        // Accepts 1 to 1000 inclusive. For example, 0 or 1001 shows invalid_ftp
                        // and keeps the old FTP, while 1000 is saved.
                        if ((newFtp > 0) && (newFtp <= 1000)) {
                            StdCfgManager.get().setUserFtp(newFtp);
                            // Asks whether to rebuild the zones from the new FTP. refreshView runs
                            // right away, before that dialog is answered, so the FTP row shows the
                            // new value even if the user cancels.
                            onAutoCalculateClicked();
                            refreshView(true);
                        } else {
                            toastShort(R.string.invalid_ftp);
                        }
                    }
                });
    }

    private void onPowerZoneOptionSelected(int option) {
        // Option index plus 6 gives the zone count: option 0 means six zones and option 2 means
        // eight. refreshView applies the inverse, zones.length - 6, when selecting the option.
        StdCfgManager.get().setUserPwrZoneCount(option + 6);
        refreshView(true);
    }

    /**
     * Reads zones[0] to zones[5] unconditionally, so the array must hold at least six entries; the
     * seventh and eighth rows depend on its length.
     */
    private void refreshView(boolean animate) {
        StdCfgManager cfg = StdCfgManager.get();

        StdZonePower[] zones = cfg.getUserStdPowerZones();

        ((StdListViewItem) findViewByIdNonNull(R.id.szcap_ftp)).setValue(
                String.format(getString(R.string.X_W), cfg.getUserFtp()), animate);

        ((StdListViewItem) findViewByIdNonNull(R.id.szcap_count))
                .setSelectedOption(zones.length - 6);

        ((StdListViewItem) findViewByIdNonNull(R.id.szcap_auto_calculate)).setVisibility(
                zones.length == 6 ? View.VISIBLE : View.GONE);

        // The auto-calculate row above is visible only with exactly six zones. The first zone's
        // row is display-only: clearing its listener makes clicks on it do nothing.
        StdListViewItem item1 = (StdListViewItem) findViewByIdNonNull(R.id.szcap_floor1);
        item1.setLine1(zones[0].getName(this), animate);
        item1.setValue("> " + fmt(zones[0].getMin()), animate);
        item1.setOnStdListViewItemClickListener(null);

        StdListViewItem item2 = (StdListViewItem) findViewByIdNonNull(R.id.szcap_floor2);
        item2.setLine1(zones[1].getName(this), animate);
        item2.setValue("> " + fmt(zones[1].getMin()), animate);
        // From here on, the row showing zones[N]'s minimum edits PWR_ZONE_N_CEIL.
        item2.setOnStdListViewItemClickListener(new ZoneOnClickListener(
                StdCfgType.PWR_ZONE_1_CEIL));

        StdListViewItem item3 = (StdListViewItem) findViewByIdNonNull(R.id.szcap_floor3);
        item3.setLine1(zones[2].getName(this), animate);
        item3.setValue("> " + fmt(zones[2].getMin()), animate);
        item3.setOnStdListViewItemClickListener(new ZoneOnClickListener(
                StdCfgType.PWR_ZONE_2_CEIL));

        StdListViewItem item4 = (StdListViewItem) findViewByIdNonNull(R.id.szcap_floor4);
        item4.setLine1(zones[3].getName(this), animate);
        item4.setValue("> " + fmt(zones[3].getMin()), animate);
        item4.setOnStdListViewItemClickListener(new ZoneOnClickListener(
                StdCfgType.PWR_ZONE_3_CEIL));

        StdListViewItem item5 = (StdListViewItem) findViewByIdNonNull(R.id.szcap_floor5);
        item5.setLine1(zones[4].getName(this), animate);
        item5.setValue("> " + fmt(zones[4].getMin()), animate);
        item5.setOnStdListViewItemClickListener(new ZoneOnClickListener(
                StdCfgType.PWR_ZONE_4_CEIL));

        StdListViewItem item6 = (StdListViewItem) findViewByIdNonNull(R.id.szcap_floor6);
        item6.setLine1(zones[5].getName(this), animate);
        item6.setValue("> " + fmt(zones[5].getMin()), animate);
        item6.setOnStdListViewItemClickListener(new ZoneOnClickListener(
                StdCfgType.PWR_ZONE_5_CEIL));

        StdListViewItem item7 = (StdListViewItem) findViewByIdNonNull(R.id.szcap_floor7);
        // The seventh row is used only with seven or more zones. When hidden, it keeps its old
        // text and listener until a later refresh rewrites it.
        if (zones.length >= 7) {
            item7.setLine1(zones[6].getName(this), animate);
            item7.setValue("> " + fmt(zones[6].getMin()), animate);
            item7.setOnStdListViewItemClickListener(new ZoneOnClickListener(
                    StdCfgType.PWR_ZONE_6_CEIL));
            item7.setVisibility(View.VISIBLE);
        } else {
            item7.setVisibility(View.GONE);
        }

        StdListViewItem item8 = (StdListViewItem) findViewByIdNonNull(R.id.szcap_floor8);
        // The eighth row appears only with eight zones, the highest count the option mapping
        // produces.
        if (zones.length >= 8) {
            item8.setLine1(zones[7].getName(this), animate);
            item8.setValue("> " + fmt(zones[7].getMin()), animate);
            item8.setOnStdListViewItemClickListener(new ZoneOnClickListener(
                    StdCfgType.PWR_ZONE_7_CEIL));
            item8.setVisibility(View.VISIBLE);
        } else {
            item8.setVisibility(View.GONE);
        }
    }

    /**
     * Starts this screen from the given activity using an intent with no extras.
     */
    public static void launch(@NonNull Activity activity) {
        Intent intent = new Intent(activity, StdZoneCfgActivityPower.class);
        activity.startActivity(intent);
    }

}
