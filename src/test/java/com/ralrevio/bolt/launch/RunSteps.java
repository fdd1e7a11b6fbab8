/*
 * Holds steps the sensor tests share. One applies a sensor's display-config edit and moves the
 * workout page to its fullest layout; the other reads a page's texts to check one field's value.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.support.stdsensors.StdSensor;

import java.util.List;

/** Steps the sensor runs share. */
final class RunSteps {

    private RunSteps() {
    }

    /**
     * The sensor's fields added to the pages as the pairing's confirm page does on "yes"; then the workout page
     * zoomed out to its most fields, where they are added.
     */
    static void addFieldsAsConfirmed(StdSensor sensor) {
        BADisplayCfgManager.get().prepareDisplayCfgEdit(sensor);
        BADisplayCfgManager.get().applyDisplayCfgEdit();
        LaunchApp.pass(2);
        LaunchApp.press("down_button.down");
        // The presses come after the passes, so they act on pages that already hold the new
        // fields.
        LaunchApp.press("down_button.down");
    }

    /** The page shows the field with this title holding this value (its whole or its only part). */
    static void assertShows(Activity activity, String title, String value) {
        List<String> texts = PageTexts.of(activity);
        int field = texts.indexOf(title);
        // The && keeps subList from running when the title is missing (index -1); the value must
        // be one of the two texts right after the title, and a title among the last two texts
        // makes subList throw.
        assertTrue(texts.toString(), field >= 0 && texts.subList(field + 1, field + 3).contains(value));
    }
}
