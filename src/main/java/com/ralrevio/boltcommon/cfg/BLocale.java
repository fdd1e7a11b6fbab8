package com.ralrevio.boltcommon.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.boltcommon.R;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.database.StdCfgManager.StdUserProfile;

import java.util.Locale;

/**
 * The languages supported by Bolt. Note that Bolt uses language, not Locale, when selecting a language
 * e.g. en_UK: would select BLocale.US
 */
public enum BLocale {

    /**
     * Entry order matters: get and indexOf use positions in this list, so reordering or inserting
     * entries changes every stored index.
     */
    US(Locale.US),
    GERMAN(Locale.GERMAN),
    /**
     * java.util.Locale has no Spanish, Dutch, Portuguese or Thai constants, so these are built
     * from a language and country code.
     */
    SPANISH(new Locale("es", "ES")),
    ITALIAN(Locale.ITALIAN),
    FRENCH(Locale.FRENCH),
    CHINESE(Locale.CHINESE),
    KOREAN(Locale.KOREAN),
    JAPANESE(Locale.JAPANESE),
    DUTCH(new Locale("nl", "NL")),
    PORTUGUESE(new Locale("pt", "PT")),
    THAI(new Locale("th", "TH")),
    ;

    @NonNull
    public static final BLocale[] VALUES = values();

    @NonNull
    public static BLocale[] values(@NonNull StdUserProfile stdUserProfile) {
        // Every known profile currently gets the full list. An unknown profile triggers an
        // assertion and still falls back to the full list.
        switch (stdUserProfile) {
            case STD:
            case ALPHA:
            case BETA:
            case DEV:
                return VALUES;
        }
        Logger.assert_(stdUserProfile);
        return VALUES;
    }

    private final @NonNull Locale locale;

    BLocale(@NonNull Locale locale) {
        this.locale = locale;
    }

    @NonNull
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the string resource for this language's display name. An unmatched value asserts and
     * falls back to the English name.
     */
    public int getNameId() {
        switch (this) {
            case US:
                return R.string.lang_english;
            case GERMAN:
                return R.string.lang_german;
            case SPANISH:
                return R.string.lang_spanish;
            case ITALIAN:
                return R.string.lang_italian;
            case FRENCH:
                return R.string.lang_french;
            case CHINESE:
                return R.string.lang_chinese;
            case KOREAN:
                return R.string.lang_korean;
            case JAPANESE:
                return R.string.lang_japanese;
            case DUTCH:
                return R.string.lang_dutch;
            case PORTUGUESE:
                return R.string.lang_portuguese;
            case THAI:
                return R.string.lang_thai;
        }
        Logger.assert_(name());
        return R.string.lang_english;
    }

    //****************************************************************
    // Helper accessors specific to StdUserProfile

    /**
     * @param index an index into the locales of the given profile
     * @return the Locale corresponding to the given index
     */
    public static Locale get(@NonNull StdUserProfile stdUserProfile, int index) {
        // The index must be in 0..size(profile)-1. Anything else throws
        // ArrayIndexOutOfBoundsException.
        BLocale[] boltLocales = BLocale.values(stdUserProfile);
        return boltLocales[index].locale;
    }

    /**
     * @param locale a Locale
     * @return the index of the given locale's language in the locales of the given profile, or -1
     */
    public static int indexOf(@NonNull StdUserProfile stdUserProfile, @NonNull Locale locale) {
        BLocale[] boltLocales = values(stdUserProfile);
        for (int i = 0; i < boltLocales.length; i++) {
            // Only the language is compared and the country is ignored, so a Locale "en"/"GB"
            // matches US at index 0. The first match wins.
            if (locale.getLanguage().equals(boltLocales[i].locale.getLanguage()))
                return i;
        }
        return -1;
    }

    public static int size(StdUserProfile stdUserProfile) {
        BLocale[] boltLocales = BLocale.values(stdUserProfile);
        return boltLocales.length;
    }

    public static boolean isSupported(StdUserProfile stdUserProfile, Locale locale) {
        // A locale counts as supported when its language matches any entry for the profile.
        return fromLocale(stdUserProfile, locale) != null;
    }

    /**
     * @param locale a Locale
     * @return the corresponding BLocale based on locale's language (which may not be of the same locale e.g. en_UK: would return BLocale.US)
     */
    @Nullable
    public static BLocale fromLocale(@NonNull StdUserProfile stdUserProfile, @NonNull Locale locale) {
        BLocale[] boltLocales = values(stdUserProfile);
        for (BLocale boltLocale : boltLocales)
            if (locale.getLanguage().equals(boltLocale.locale.getLanguage()))
                return boltLocale;
        return null;
    }

    @Nullable
    public static BLocale fromLocale(@NonNull Locale locale) {
        // Ignores profiles and searches every entry. It uses the same language-only match as the
        // profile variant.
        for (BLocale boltLocale : BLocale.VALUES)
            if (locale.getLanguage().equals(boltLocale.locale.getLanguage()))
                return boltLocale;
        return null;
    }
}
