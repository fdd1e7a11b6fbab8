/*
 * Checks how BLocale maps a java.util.Locale onto its supported locales. A match depends only on
 * the language, so the country is ignored, and the lookups can be scoped by a StdUserProfile.
 */
package com.ralrevio.boltcommon.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ralrevio.support.database.StdCfgManager.StdUserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BLocaleTest {

    @Test
    public void aLocaleMatchesByItsLanguageAlone() {
        // The UK locale matches BLocale.US because both have the language "en". In the same way,
        // pt-BR matches PORTUGUESE and sits at index 9 of the STD profile's list.
        assertEquals(BLocale.US, BLocale.fromLocale(Locale.UK));
        assertEquals(BLocale.PORTUGUESE, BLocale.fromLocale(StdUserProfile.STD, new Locale("pt", "BR")));
        assertEquals(9, BLocale.indexOf(StdUserProfile.STD, new Locale("pt", "BR")));
        // get works the other way from indexOf: index 1 in the STD list gives back Locale.GERMAN.
        assertEquals(Locale.GERMAN, BLocale.get(StdUserProfile.STD, 1));
    }

    @Test
    public void anUnsupportedLanguageMatchesNothing() {
        Locale swedish = new Locale("sv", "SE");
        // A Swedish locale gives null from fromLocale, -1 from indexOf and false from isSupported,
        // for each profile tried.
        assertNull(BLocale.fromLocale(swedish));
        assertEquals(-1, BLocale.indexOf(StdUserProfile.BETA, swedish));
        assertFalse(BLocale.isSupported(StdUserProfile.DEV, swedish));
    }
}
