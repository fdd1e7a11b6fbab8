/*
 * Exercises DisplayCfgDataStore for RFLKT: building the default configuration, saving it and
 * reading it back by id, issuing ids, renaming, and the rule that a selection slot is cleared once
 * its configuration has no pages. Each test runs in a fresh Robolectric application and builds its
 * store from the type and that application's context.
 */
package com.ralrevio.support.rflkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.display.DisplayConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * RFLKT display configurations: the default is loaded from its raw JSON, saved, read back and
 * selected; a configuration without pages cannot stay selected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DisplayCfgDataStoreTest {

    /**
     * A new store on each call; Robolectric resets the application between tests, so no saved
     * configuration or selection carries over.
     */
    private DisplayCfgDataStore store() {
        return new DisplayCfgDataStore(DisplayCfgType.RFLKT, RuntimeEnvironment.getApplication());
    }

    @Test
    public void defaultConfigurationLoadsFromJsonAndSurvivesSaveAndLoad() {
        DisplayCfgDataStore store = store();
        DisplayConfiguration dc = store.buildDefaultEmptyConfiguration("Mine", false);

        // The first id issued is nine digits, zero-padded: 1 becomes "000000001".
        assertEquals("000000001", dc.getId());
        assertEquals("Mine", dc.getName());
        // The default RFLKT layout has four pages, and the saved and reloaded copy must keep all
        // four.
        assertEquals(4, dc.getPages().size());

        store.saveConfiguration(dc);
        DisplayConfiguration loaded = store.getConfiguration(dc.getId());

        assertNotNull(loaded);
        assertEquals("Mine", loaded.getName());
        assertEquals(4, loaded.getPages().size());
        assertTrue(store.isConfigurationValid(dc.getId()));

        // Slot 0 is the selection index; the name lookup goes from the selected id to the saved
        // configuration.
        store.setSelectedConfigurationId(0, dc.getId());
        assertEquals(dc.getId(), store.getSelectedConfigurationId(0));
        assertEquals("Mine", store.getSelectedConfigurationName(0));
    }

    @Test
    public void idsCountUpAndRenameWinsOverTheSavedName() {
        DisplayCfgDataStore store = store();
        DisplayConfiguration a = store.buildSimpleConfiguration("A");
        DisplayConfiguration b = store.buildSimpleConfiguration("B");
        // Saved in the reverse of build order, yet the id list comes back ascending.
        store.saveConfiguration(b);
        store.saveConfiguration(a);

        assertEquals(Arrays.asList("000000001", "000000002"), store.getConfigurationIds());

        // Rename is keyed by id and must replace the name that was saved with the configuration.
        store.renameConfiguration(a.getId(), "Renamed");
        assertEquals("Renamed", store.getConfiguration(a.getId()).getName());
    }

    @Test
    public void configurationWithoutPagesIsInvalidAndUnselected() {
        DisplayCfgDataStore store = store();
        DisplayConfiguration dc = store.buildDefaultEmptyConfiguration("Empty", false);
        store.saveConfiguration(dc);
        store.setSelectedConfigurationId(1, dc.getId());

        // true builds the same default with no pages; giving it the saved id makes the next save
        // replace the four-page configuration.
        DisplayConfiguration emptied = store.buildDefaultEmptyConfiguration("Empty", true);
        emptied.setId(dc.getId());
        assertTrue(emptied.getPages().isEmpty());
        store.saveConfiguration(emptied);

        // Saving the version without pages makes the id invalid and clears slot 1, which held it.
        assertFalse(store.isConfigurationValid(dc.getId()));
        assertNull(store.getSelectedConfigurationId(1));

        // An invalid configuration cannot be selected again.
        store.setSelectedConfigurationId(1, dc.getId());
        assertNull(store.getSelectedConfigurationId(1));
    }
}
