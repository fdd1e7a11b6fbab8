/*
 * Screen for setting the speed/distance, elevation, temperature and weight units one at a time in
 * the StdCfgManager singleton. Each of the four list items has two options: option 0 stores metric
 * (true) and any other option stores false. After each change, refreshView reads the four flags
 * back and selects the matching options, so the screen always shows what is stored. onResume runs
 * the same refresh, so changes made while the screen was hidden show up when it returns.
 */
package com.ralrevio.support.cfg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdActivity;
import com.ralrevio.support.view.StdListViewItem;

public class StdCfgActivity_CustomUnits extends StdActivity {

    @Override
    public void onResume() {
        super.onResume();

        // Reloads all four selections from the configuration, including changes made elsewhere.
        refreshView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.std_custom_units_fragment);

        // //////////////////////////////////////////////////////////////////////////////////////////
        // Setup
        // //////////////////////////////////////////////////////////////////////////////////////////

        ((StdListViewItem) findViewByIdNonNull(R.id.scuf_distance)).setOnStdListViewItemOptionSelectedListener(new StdListViewItem.OnStdListViewItemOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull StdListViewItem item, int option) {
                // Option 0 is metric; any other index stores false, the non-metric setting.
                cfg().setUserMetric_SpeedDistance(option == 0);
                // Refreshes right away so the selection shown matches the value that was stored.
                refreshView();
            }
        });

        ((StdListViewItem) findViewByIdNonNull(R.id.scuf_elevation)).setOnStdListViewItemOptionSelectedListener(new StdListViewItem.OnStdListViewItemOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull StdListViewItem item, int option) {
                cfg().setUserMetric_Elevation(option == 0);
                refreshView();
            }
        });


        ((StdListViewItem) findViewByIdNonNull(R.id.scuf_temperature)).setOnStdListViewItemOptionSelectedListener(new StdListViewItem.OnStdListViewItemOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull StdListViewItem item, int option) {
                cfg().setUserMetric_Temperature(option == 0);
                refreshView();
            }
        });


        ((StdListViewItem) findViewByIdNonNull(R.id.scuf_weight)).setOnStdListViewItemOptionSelectedListener(new StdListViewItem.OnStdListViewItemOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull StdListViewItem item, int option) {
                cfg().setUserMetric_Weight(option == 0);
                refreshView();
            }
        });
    }

    @NonNull
    private StdCfgManager cfg() {
        // Always goes through the shared StdCfgManager instance, so edits here are visible to
        // StdCfgListHelper and to every other reader of these flags.
        return StdCfgManager.get();
    }

    private void refreshView() {
        // This is the reverse of the option listeners: a true flag selects option 0 and a false
        // flag selects option 1.
        StdCfgManager cfg = cfg();

        ((StdListViewItem) findViewByIdNonNull(R.id.scuf_distance)).setSelectedOption(cfg.isUserMetric_SpeedDistance() ? 0 : 1);
        ((StdListViewItem) findViewByIdNonNull(R.id.scuf_elevation)).setSelectedOption(cfg.isUserMetric_Elevation() ? 0 : 1);
        ((StdListViewItem) findViewByIdNonNull(R.id.scuf_temperature)).setSelectedOption(cfg.isUserMetric_Temperature() ? 0 : 1);
        ((StdListViewItem) findViewByIdNonNull(R.id.scuf_weight)).setSelectedOption(cfg.isUserMetric_Weight() ? 0 : 1);
    }

    /**
     * Launches CustomUnits Activity
     */
    public static void launch(@NonNull Activity activity) {
        // Starts this activity with an explicit intent from the activity the caller passes in.
        Intent intent = new Intent(activity, StdCfgActivity_CustomUnits.class);
        activity.startActivity(intent);
    }

    /**
     * Nothing here depends on polling, so this override is empty.
     */
    @Override
    protected void onPoll() {

    }
}
