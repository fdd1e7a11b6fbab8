/*
 * Maps five font-type codes to a typeface and a text-size correction factor. The codes are plain
 * ints checked by the BFontTypeEnum annotation, and both lookups switch over them, logging an
 * unknown code through Logger.assert_ and falling back to the DEFAULT result. The correction
 * factors are fixed once, in the static initializer, from BApplication.BOLT_TYPE.
 */
package com.ralrevio.bolt.ui.pages;

import android.graphics.Typeface;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BFontType {

    @IntDef({DEFAULT, VALUE, TITLE, TEXT, BOLD_TEXT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BFontTypeEnum {
    }

    /** Use the default font {@link Typeface#DEFAULT} */
    public static final int DEFAULT = 0;

    /** Value font */
    public static final int VALUE = 1;

    /** Title font */
    public static final int TITLE = 2;

    /** Text font */
    public static final int TEXT = 3;

    /** Bold Text font */
    public static final int BOLD_TEXT = 4;

    private static float CORRECTION_TITLE;

    private static float CORRECTION_VALUE;

    private static float CORRECTION_TEXT;

    private static float CORRECTION_BOLD_TEXT;

    static {
        // Only the VALUE factor differs between the branches, 1.16 when isElemnt() is true and
        // 1.34 otherwise; the others are 1.42 in both.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            CORRECTION_TITLE = 1.42f;
            CORRECTION_VALUE = 1.16f;
            CORRECTION_TEXT = 1.42f;
            CORRECTION_BOLD_TEXT = 1.42f;
        } else {
            CORRECTION_TITLE = 1.42f;
            CORRECTION_VALUE = 1.34f;
            CORRECTION_TEXT = 1.42f;
            CORRECTION_BOLD_TEXT = 1.42f;
        }
    }

    /**
     * @return the text size correction factor for the font type
     */
    public static float getCorrection(@BFontTypeEnum int fontType) {
        // DEFAULT gives 1.0, so a size multiplied by it stays unchanged.
        switch (fontType) {
        case DEFAULT:
            return 1.0f;
        case VALUE:
            return CORRECTION_VALUE;
        case TITLE:
            return CORRECTION_TITLE;
        case TEXT:
            return CORRECTION_TEXT;
        case BOLD_TEXT:
            return CORRECTION_BOLD_TEXT;
        default:
            Logger.assert_(fontType);
            return 1.0f;
        }
    }
       
    @Nullable
    public static Typeface getTypeface(@BFontTypeEnum int fontType) {
        // DEFAULT and unknown codes give null; the other codes take their typeface from
        // BApplication.
        switch (fontType) {
        case DEFAULT:
            return null;
        case VALUE:
            return BApplication.getFont_Values();
        case TITLE:
            return BApplication.getFont_Titles();
        case TEXT:
            return BApplication.getFont_Text();
        case BOLD_TEXT:
            return BApplication.getFont_BoldText();
        default:
            Logger.assert_(fontType);
            return null;
        }

    }
    
    /**
     * Every code in declaration order, for iterating over all font types.
     */
    @NonNull
    public static final int[] VALUES = { DEFAULT, VALUE, TITLE, TEXT, BOLD_TEXT };

}
