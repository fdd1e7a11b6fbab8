/*
 * Vertical list with one StdZoneViewItem per zone. refreshView stores the array, removes the old
 * rows and rebuilds them; in the layout editor it shows a fixed five-zone sample instead. Rows are
 * inserted at index 0, so they appear in reverse array order. The last zone in the array ends up
 * on top and is the one marked with setMaxZone.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrevio.support.R;
import com.ralrevio.support.resources.StdZone;

public class StdZoneView extends LinearLayout {

    @NonNull
    private StdZone[] zones = new StdZone[0];

    /**
     * Only the XML constructor exists; orientation is forced to vertical so zones stack as rows.
     */
    public StdZoneView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
    }

    /**
     * Returns the same array passed to refreshView, not a copy, so changing it also changes this
     * view's state.
     */
    @NonNull
    public StdZone[] getZones() {
        return zones;
    }

    public void refreshView(@NonNull StdZone[] zones) {
        this.zones = zones;

        removeAllViews();

        Context context = getContext();

        // In edit mode the given zones are still stored for getZones, but the sample is drawn.
        if (isInEditMode())
            addZones(context, new StdZone[] { //
                    new StdZone(R.color.std_zone_red, R.string.hr_zone_PEAK, 171, 180, 0), //
                            new StdZone(R.color.std_zone_orange, R.string.hr_zone_HARD, 153, 171, 1), //
                            new StdZone(R.color.std_zone_green, R.string.hr_zone_CARDIO, 141, 153, 2), //
                            new StdZone(R.color.std_zone_dkblue, R.string.hr_zone_FAT_BURN, 120, 141, 3), //
                            new StdZone(R.color.std_zone_gray, R.string.hr_zone_EASY, 0, 120, 4), //
                    });
        else
            addZones(context, zones);
    }

    private void addZones(@NonNull Context context, @NonNull StdZone[] stdZones) {
        StdZoneViewItem zvi = null;
        for (StdZone zone : stdZones) {
            zvi = new StdZoneViewItem(context, zone);
            // For example, zones [A, B, C] produce rows C, B, A from top to bottom.
            addView(zvi, 0);
        }

        // An empty array leaves zvi null, so no row is added or marked.
        if (zvi != null)
            zvi.setMaxZone();
    }
}
