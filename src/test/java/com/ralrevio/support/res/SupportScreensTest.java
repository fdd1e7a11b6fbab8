/*
 * Starts three support activities through Robolectric with the manifest's application and checks
 * one view from each layout. The checks are the custom units screen's distance row title, the
 * power zone screen's FTP row title, and the display configuration list's ListView when it is
 * opened for RFLKT.
 */
package com.ralrevio.support.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ralrevio.support.R;
import com.ralrevio.support.cfg.StdCfgActivity_CustomUnits;
import com.ralrevio.support.cfg.StdZoneCfgActivityPower;
import com.ralrevio.support.rflkt.DisplayCfgListActivity;
import com.ralrevio.support.rflkt.DisplayCfgType;
import com.ralrevio.support.view.StdListViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Support screens open with the application from the manifest and show the views their layouts give them.
 * One test, because the application starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

    @Test
    public void screensOpenWithTheirViews() {
        // setup() takes the activity through create, start, resume and visible, so the layout is
        // inflated and the rows have their text before getLine1 is read.
        Activity units = Robolectric.buildActivity(StdCfgActivity_CustomUnits.class).setup().get();
        StdListViewItem distance = units.findViewById(R.id.scuf_distance);
        assertEquals(units.getString(R.string.ba_firstlaunch_units_distance_title), distance.getLine1());

        Activity power = Robolectric.buildActivity(StdZoneCfgActivityPower.class).setup().get();
        StdListViewItem ftp = power.findViewById(R.id.szcap_ftp);
        assertEquals(power.getString(R.string.FTP), ftp.getLine1());

        // The type travels as the enum's name under "DisplayCfgType"; DisplayCfgEditorsTest passes
        // the same key with the literal "RFLKT".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayCfgListActivity.class)
                .putExtra("DisplayCfgType", DisplayCfgType.RFLKT.name());
        Activity list = Robolectric.buildActivity(DisplayCfgListActivity.class, intent).setup().get();
        ListView configurations = list.findViewById(R.id.dclf_listview);
        // Only the view's presence is checked here; DisplayCfgEditorsTest counts its entries.
        assertNotNull(configurations);
    }
}
