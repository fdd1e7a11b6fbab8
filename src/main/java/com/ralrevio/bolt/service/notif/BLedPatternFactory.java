/*
 * Builds the LED commands (BLedCmd) for page changes, comparisons, navigation cues, workout and
 * notification flashes, and zone bars. Each command pairs a type number with a string of
 * space-separated tokens: a channel such as T3 or L5 with a hex value after "#", plus S#n steps
 * and REPEAT tokens. When the class initializes, the colour strings are chosen once by
 * BApplication.BOLT_TYPE.isElemnt(), and the static fields below are then built from them in
 * textual order. For valid arguments the lookup methods CHANGE_PAGE, COMPARE_SEGMENT, COMPARE and
 * ZONE return those shared prebuilt objects. ALL, PUSH_PULL_CHASER, the flash builders and the
 * TURN_* and SEGMENT_NEAR methods instead assemble a new pattern on each call, substituting a
 * placeholder word with a colour from colorToHex or with a delay.
 */
package com.ralrevio.bolt.service.notif;

import android.graphics.Color;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.app.Hockey;

import java.util.Arrays;

/**
 * A factory for LED patterns.
 */
public class BLedPatternFactory {

    /**
     * Logger tagged with the class name, used only by TOP_FLASHES and TOP_FLASH_REPEAT, which log
     * every built pattern at error level.
     */
    @NonNull
    private static final Logger L = new Logger("BLedPatternFactory");

    /**
     * Colour strings hold eight hex digits in the order Color.parseColor reads after a "#": alpha,
     * red, green, blue. They are non-final and filled by the static block below, and Java runs
     * static initializers in textual order, so any field that concatenates them must come after
     * that block; placed earlier, it would embed the text "null". Within a family the plain,
     * _BRIGHT and _DULL values share their last six digits and differ only in the leading alpha
     * byte.
     */
    private static String WHITE;
    private static String WHITE_BRIGHT;
    private static String WHITE_DULL;
    private static String ORANGE;
    private static String ORANGE_BRIGHT;
    private static String ORANGE_DULL;
    private static String YELLOW;
    private static String YELLOW_DULL;
    private static String LIGHTBLUE;
    private static String LIGHTBLUE_DULL;
    private static String DARKBLUE;
    private static String DARKBLUE_DULL;
    private static String GREEN;
    private static String GREEN_DULL;
    private static String GREEN_LIGHT;
    private static String RED;
    private static String RED_DULL;
    private static String PINK;
    private static String PINK_DULL;

    static {
        
        // The device variant is read once here, so these colours and every prebuilt command made
        // from them stay fixed for the life of the class, although several methods below call
        // isElemnt() again on each call.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            WHITE       = "5588FFDD";
            WHITE_BRIGHT= "FF88FFDD";
            WHITE_DULL  = "3388FFDD";
            ORANGE      = "66FF3001";
            ORANGE_BRIGHT= "FFFF3001";
            ORANGE_DULL  = "33FF3001";
            YELLOW       = "66FFFF00";
            YELLOW_DULL  = "33FFFF00";
            LIGHTBLUE    = "6600AAFF";
            LIGHTBLUE_DULL= "3300AAFF";
            DARKBLUE     = "660D205B";
            DARKBLUE_DULL= "330D205B";
            GREEN        = "6600FF00";
            GREEN_DULL   = "3300FF00";
            GREEN_LIGHT  = "6622FF11";
            RED          = "66FF0000";
            RED_DULL     = "33FF0000";
            PINK         = "66F7006E";
            PINK_DULL    = "33F7006E";
        } else {
            WHITE       = "6524ff75";
            WHITE_DULL  = "5524ff75";
            WHITE_BRIGHT= "FF24ff75";
            ORANGE      = "66303500";
            ORANGE_BRIGHT= "FF303500";
            ORANGE_DULL  = "33303500";
            YELLOW       = "6640FF00";
            YELLOW_DULL  = "3340FF00";
            LIGHTBLUE    = "6600AA66";
            LIGHTBLUE_DULL= "3300AA66";
            DARKBLUE     = "660A10AA";
            DARKBLUE_DULL= "330A10AA";
            GREEN        = "6600FF00";
            GREEN_DULL   = "3300FF00";
            GREEN_LIGHT  = "6609FF09";
            RED          = "66FF0000";
            RED_DULL     = "33FF0000";
            PINK         = "66F7006E";
            PINK_DULL    = "33F7006E";
        }
    }

    // Page change patterns
    private static final String CHANGE_PAGE_PATTERN0 = "T0#" + WHITE + " T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#1000 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";
    /**
     * Each CHANGE_PAGE_PATTERNn sets only Tn to WHITE and the other six T channels to 0, holds
     * with S#1000, then clears all seven, so exactly one top LED marks the page.
     */
    private static final String CHANGE_PAGE_PATTERN1 = "T0#0 T1#" + WHITE + " T2#0 T3#0 T4#0 T5#0 T6#0 S#1000 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";
    private static final String CHANGE_PAGE_PATTERN2 = "T0#0 T1#0 T2#" + WHITE + "  T3#0 T4#0 T5#0 T6#0 S#1000 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";
    private static final String CHANGE_PAGE_PATTERN3 = "T0#0 T1#0 T2#0 T3#" + WHITE + " T4#0 T5#0 T6#0 S#1000 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";
    private static final String CHANGE_PAGE_PATTERN4 = "T0#0 T1#0 T2#0 T3#0 T4#" + WHITE + " T5#0 T6#0 S#1000 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";
    private static final String CHANGE_PAGE_PATTERN5 = "T0#0 T1#0 T2#0 T3#0 T4#0 T5#" + WHITE + " T6#0 S#1000 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";
    private static final String CHANGE_PAGE_PATTERN6 = "T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#" + WHITE + " S#1000 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";
    
    // Changing pages
    static final BLedCmd CHANGE_PAGE_CMD0 = new BLedCmd(2, CHANGE_PAGE_PATTERN0);
    /**
     * Shared type-2 commands, matching the T-only tokens, so every CHANGE_PAGE call for a page
     * returns the same instance rather than a new one.
     */
    static final BLedCmd CHANGE_PAGE_CMD1 = new BLedCmd(2, CHANGE_PAGE_PATTERN1);
    static final BLedCmd CHANGE_PAGE_CMD2 = new BLedCmd(2, CHANGE_PAGE_PATTERN2);
    static final BLedCmd CHANGE_PAGE_CMD3 = new BLedCmd(2, CHANGE_PAGE_PATTERN3);
    static final BLedCmd CHANGE_PAGE_CMD4 = new BLedCmd(2, CHANGE_PAGE_PATTERN4);
    static final BLedCmd CHANGE_PAGE_CMD5 = new BLedCmd(2, CHANGE_PAGE_PATTERN5);
    static final BLedCmd CHANGE_PAGE_CMD6 = new BLedCmd(2, CHANGE_PAGE_PATTERN6);
    
    @NonNull
    static BLedCmd ALL(int color) {
        // colorToHex yields eight lowercase hex digits, e.g. 0x80FF0000 becomes "80ff0000".
        String strColor = colorToHex(color);

        // "color" is a placeholder replaced below; the template sets L0 to L6 and T0 to T4 (no T5
        // or T6 token) and has no S# or REPEAT token, so the command is a single frame.
        String pattern = "L0#color L1#color L2#color L3#color L4#color L5#color L6#color T0#color T1#color T2#color T3#color T4#color";
        // replaceAll reads its first argument as a regex and treats "$" and "\" in the replacement
        // specially; a hex string has neither character, so each "color" becomes the digits as
        // they are.
        pattern = pattern.replaceAll("color", "" + strColor);
        // Type 0 is the value used in this class for the two commands whose frames mix L and T
        // tokens, this one and PUSH_PULL_CHASER.
        return new BLedCmd(0, pattern);
    }

    @NonNull
    static BLedCmd CHANGE_PAGE(int newPage) {
        // Pages 0 to 4 map directly to the matching prebuilt command on both variants; only 5 and
        // above depend on the variant.
        switch (newPage) {
            case 0:
                return CHANGE_PAGE_CMD0;
            case 1:
                return CHANGE_PAGE_CMD1;
            case 2:
                return CHANGE_PAGE_CMD2;
            case 3:
                return CHANGE_PAGE_CMD3;
            case 4:
                return CHANGE_PAGE_CMD4;
            case 5:
                // On Elemnt, page 5 and anything above reuse CHANGE_PAGE_CMD4, since T4 is the
                // highest T channel its other T-only patterns use (T0 to T4).
                if (BApplication.BOLT_TYPE.isElemnt()) {
                    return CHANGE_PAGE_CMD4;
                } else {
                    return CHANGE_PAGE_CMD5;
                }
            // Any other value lands here, negatives included: newPage 9 or -1 returns
            // CHANGE_PAGE_CMD6 on the other variant and CHANGE_PAGE_CMD4 on Elemnt.
            default:
                if (BApplication.BOLT_TYPE.isElemnt()) {
                    return CHANGE_PAGE_CMD4;
                } else {
                    return CHANGE_PAGE_CMD6;
                }
        }
    }
    

    /**
     * Comparison bars grow outward from a centre LED that is always WHITE_DULL: L3 on Elemnt (type
     * 1) and T3 otherwise (type 2). Positive zones extend toward L0 or T6. The outermost lit LED
     * takes full ORANGE and those between take ORANGE_DULL, so zone 3 reaches the end of the
     * strip.
     */
    @NonNull
    private static BLedCmd COMPARE_SEGMENT_CMD3 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L2#" + ORANGE_DULL + " L1#" + ORANGE_DULL + " L0#" + ORANGE) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T4#" + ORANGE_DULL + " T5#" + ORANGE_DULL + " T6#" + ORANGE);

    /**
     * Zone 2: the centre plus two LEDs on the positive side, the outer one at full ORANGE.
     */
    @NonNull
    private static BLedCmd COMPARE_SEGMENT_CMD2 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L2#" + ORANGE_DULL + " L1#" + ORANGE) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T4#" + ORANGE_DULL + " T5#" + ORANGE);

    /**
     * Zone 1: the centre plus its single positive neighbour, L2 or T4.
     */
    @NonNull
    private static BLedCmd COMPARE_SEGMENT_CMD1 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L2#" + ORANGE) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T4#" + ORANGE);

    /**
     * Zone 0 lights the centre only and sets no other channel.
     */
    @NonNull
    private static BLedCmd COMPARE_SEGMENT_CMD0 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL) :
            new BLedCmd(2, "T3#" + WHITE_DULL);

    /**
     * Negative zones extend the other way, toward L6 or T0, in YELLOW shades; COMPARE builds the
     * same strings for zones -1 to -3.
     */
    @NonNull
    private static BLedCmd COMPARE_SEGMENT_CMDn1 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L4#" + YELLOW) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T2#" + YELLOW);

    @NonNull
    private static BLedCmd COMPARE_SEGMENT_CMDn2 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L4#" + YELLOW_DULL + " L5#" + YELLOW) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T2#" + YELLOW_DULL + " T1#" + YELLOW);

    /**
     * Zone -3 reaches the opposite end: L3 to L6 on Elemnt, T3 down to T0 otherwise.
     */
    @NonNull
    private static BLedCmd COMPARE_SEGMENT_CMDn3 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L4#" + YELLOW_DULL + " L5#" + YELLOW_DULL + " L6#" + YELLOW) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T2#" + YELLOW_DULL + " T1#" + YELLOW_DULL + " T0#" + YELLOW);

    /**
     * Maps zone -3..3 to the prebuilt commands above. A value outside that range throws
     * AssertionError instead of returning a command, so callers must clamp the zone before
     * calling.
     */
    static BLedCmd COMPARE_SEGMENT(int zone) {
        switch (zone) {
            case -3:
                return COMPARE_SEGMENT_CMDn3;
            case -2:
                return COMPARE_SEGMENT_CMDn2;
            case -1:
                return COMPARE_SEGMENT_CMDn1;
            case 0:
                return COMPARE_SEGMENT_CMD0;
            case 1:
                return COMPARE_SEGMENT_CMD1;
            case 2:
                return COMPARE_SEGMENT_CMD2;
            case 3:
                return COMPARE_SEGMENT_CMD3;
            default:
                throw new AssertionError("Invalid zone " + zone);
        }
    }

    /**
     * Same layout as COMPARE_SEGMENT_CMD3, but the positive side uses LIGHTBLUE and LIGHTBLUE_DULL
     * instead of the orange shades.
     */
    @NonNull
    private static BLedCmd COMPARE_CMD3 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L2#" + LIGHTBLUE_DULL + " L1#" + LIGHTBLUE_DULL +
                    " L0#" + LIGHTBLUE) : 
            new BLedCmd(2, "T3#" + WHITE_DULL + " T4#" + LIGHTBLUE_DULL + " T5#" + LIGHTBLUE_DULL +
                    " T6#" + LIGHTBLUE);

    /**
     * Zone 2 in the LIGHTBLUE shades: centre, one dull LED, then full LIGHTBLUE.
     */
    @NonNull
    private static BLedCmd COMPARE_CMD2 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L2#" + LIGHTBLUE_DULL + " L1#" + LIGHTBLUE) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T4#" + LIGHTBLUE_DULL + " T5#" + LIGHTBLUE);
    
    /**
     * Zone 1 in LIGHTBLUE: centre plus one neighbour, L2 on Elemnt or T4 otherwise.
     */
    @NonNull
    private static BLedCmd COMPARE_CMD1 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L2#" + LIGHTBLUE) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T4#" + LIGHTBLUE);
    
    @NonNull
    private static BLedCmd COMPARE_CMD0 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL) :
            new BLedCmd(2, "T3#" + WHITE_DULL);
    
    /**
     * Negative side in YELLOW, identical in content to COMPARE_SEGMENT_CMDn1.
     */
    @NonNull
    private static BLedCmd COMPARE_CMDn1 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L4#" + YELLOW) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T2#" + YELLOW);

    @NonNull
    private static BLedCmd COMPARE_CMDn2 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L4#" + YELLOW_DULL + " L5#" + YELLOW) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T2#" + YELLOW_DULL + " T1#" + YELLOW);
    
    @NonNull
    private static BLedCmd COMPARE_CMDn3 = BApplication.BOLT_TYPE.isElemnt() ? 
            new BLedCmd(1, "L3#" + WHITE_DULL + " L4#" + YELLOW_DULL + " L5#" + YELLOW_DULL + " L6#" + YELLOW) :
            new BLedCmd(2, "T3#" + WHITE_DULL + " T2#" + YELLOW_DULL + " T1#" + YELLOW_DULL + " T0#" + YELLOW);
    
    /**
     * Same -3..3 range and AssertionError rule as COMPARE_SEGMENT; the two methods differ only in
     * the colour of zones 1 to 3.
     */
    static BLedCmd COMPARE(int zone) {
        switch (zone) {
            case -3:
                return COMPARE_CMDn3;
            case -2:
                return COMPARE_CMDn2;
            case -1:
                return COMPARE_CMDn1;
            case 0:
                return COMPARE_CMD0;
            case 1:
                return COMPARE_CMD1;
            case 2:
                return COMPARE_CMD2;
            case 3:
                return COMPARE_CMD3;
            default:
                throw new AssertionError("Invalid zone " + zone);
        }
    }

    @NonNull
    static BLedCmd PUSH_PULL_CHASER(int color) {
        // Same colour formatting and placeholder substitution as ALL.
        String strColor = colorToHex(color);

        // Eight frames, each separated by S#100, each clearing the pair lit before it and lighting
        // one T and one L channel. The pair runs T4/L0, T3/L1, T2/L2, T1/L3, T0/L4 and back
        // through T1/L3, T2/L2, T3/L1, then the bare REPEAT token. The first frame clears T3 and
        // L1, which the last frame lit, so each loop starts with no LED left over.
        String pattern = "T3#0 L1#0 T4#color L0#color S#100 T4#0 L0#0 T3#color L1#color S#100 "
                + "T3#0 L1#0 T2#color L2#color S#100 T2#0 L2#0 T1#color L3#color S#100 T1#0 "
                + "L3#0 T0#color L4#color S#100 T0#0 L4#0 T1#color L3#color S#100 T1#0 "
                + "L3#0 T2#color L2#color S#100 T2#0 L2#0 T3#color L1#color S#100 REPEAT";
        pattern = pattern.replaceAll("color", "" + strColor);
        // Type 0, as in ALL, because the frames mix L and T tokens.
        return new BLedCmd(0, pattern);
    }

    @NonNull
    static BLedCmd TOP_FLASHES(String name, int color, @NonNull int... onOffTimes) {

        // The values alternate on, off, on, so an odd count starts and ends with an on period; an
        // even count, including an empty array, throws AssertionError. For example, (200, 400,
        // 400) gives on 200, off 400, on 400.
        if (onOffTimes.length % 2 == 0) {
            throw new AssertionError("Only odd number of timesMs allowed");
        }

        String pattern = "";

        for (int i = 0; i < onOffTimes.length; i++) {

            // Each entry becomes the S# value of its own frame, inserted as the plain decimal
            // number without any range check.
            int ms = onOffTimes[i];

            // Even indices add a frame setting all seven T channels to the placeholder colour; odd
            // indices add a frame clearing all seven.
            if (i % 2 == 0) { // ON == even
                pattern += "T0#color T1#color T2#color T3#color T4#color T5#color T6#color S#" + ms + " ";
            } else { // OFF == odd
                pattern += "T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#" + ms + " ";
            }
        }

        // No REPEAT token is added, so this final frame turns the top LEDs off after the last on
        // period.
        pattern += "T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";

        // The colour is substituted once after the loop, so one replaceAll covers the placeholder
        // in every on frame.
        String strColor = colorToHex(color);

        pattern = pattern.replaceAll("color", strColor);

        // Logged at error level on every call with the name, colour, times and finished pattern;
        // the name argument is used nowhere else.
        L.e("TOP_FLASHES need to remove this", name, color, Arrays.toString(onOffTimes),
                pattern);

        // Type 2, matching the T-only tokens.
        return new BLedCmd(2, pattern);
    }

    @NonNull
    static BLedCmd TOP_FLASH_REPEAT(String name, int color, int repeatCount,
            @NonNull int... onOffTimes) {

        // Unlike TOP_FLASHES, there is no odd-length check and no closing off frame. An even array
        // such as (500, 500) ends on its off frame before the REPEAT token, and an empty array
        // yields only "REPEAT#" plus the count.
        String pattern = "";

        for (int i = 0; i < onOffTimes.length; i++) {

            int ms = onOffTimes[i];

            // Same on and off frame layout as in TOP_FLASHES.
            if (i % 2 == 0) { // ON == even
                pattern += "T0#color T1#color T2#color T3#color T4#color T5#color T6#color S#" + ms + " ";
            } else { // OFF == odd
                pattern += "T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#" + ms + " ";
            }
        }

        // The repeat count is written verbatim; NAV_OFF_ROUTE and NAV_ON_SEGMENT pass 0 and
        // NAV_ON_ROUTE passes 16.
        pattern += "REPEAT#" + repeatCount;

        String strColor = colorToHex(color);

        pattern = pattern.replaceAll("color", strColor);

        // As in TOP_FLASHES, the name only reaches this log line.
        L.e("TOP_FLASH_REPEAT need to remove this", name, color, Arrays.toString(onOffTimes),
                pattern);

        return new BLedCmd(2, pattern);
    }

    @NonNull
    static BLedCmd NAV_OFF_ROUTE() {
        // The colour string is parsed to an int, and colorToHex turns it back into the same eight
        // digits in lowercase; the frames are 500 on and 500 off, then REPEAT#0.
        return TOP_FLASH_REPEAT("NAV_OFF_ROUTE", Color.parseColor("#" + RED_DULL), 0, 500, 500);
    }

    @NonNull
    static BLedCmd NAV_ON_ROUTE() {
        // Same 500/500 timing in GREEN_DULL, with REPEAT#16; the name argument affects only the
        // log line.
        return TOP_FLASH_REPEAT("NAV_OFF_ROUTE", Color.parseColor("#" + GREEN_DULL), 16, 500, 500);
    }

    @NonNull
    static BLedCmd NAV_FINISH_ROUTE() {
        // Seven times give four on frames (200, 400, 400, 5000) separated by three 400 off frames,
        // then the closing off frame.
        return TOP_FLASHES("NAV_FINISH_ROUTE", Color.parseColor("#" + LIGHTBLUE_DULL), 200,
                400, 400, 400, 400, 400, 5000);
    }

    static BLedCmd NAV_ON_SEGMENT() {
        // Same 500/500 blink as NAV_OFF_ROUTE, but in full ORANGE, with REPEAT#0.
        return TOP_FLASH_REPEAT("NAV_ON_SEGMENT", Color.parseColor("#" + ORANGE), 0, 500, 500);
    }

    static BLedCmd NAV_FINISH_SEGMENT() {
        // Same timing as NAV_FINISH_ROUTE, in ORANGE instead of LIGHTBLUE_DULL.
        return TOP_FLASHES("NAV_FINISH_SEGMENT", Color.parseColor("#" + ORANGE), 200, 400, 400,
                400, 400, 400, 5000);
    }

    /**
     * Blank finals assigned in the static block further down. That block runs after the three
     * pattern strings are set; those strings are not compile-time constants, since they
     * concatenate non-final colour fields, so their place above the block matters.
     */
    static final BLedCmd WORKOUT_START_RESUME_CMD;
    static final BLedCmd WORKOUT_CONFIRM_STOP_CMD;
    static final BLedCmd WORKOUT_PAUSE_CMD;

    /**
     * Two 200 flashes of all seven T channels at WHITE_BRIGHT, with 200 off between, ending with
     * every T channel off.
     */
    private static final String WORKOUT_START_RESUME_PATTERN = "T0#" + WHITE_BRIGHT + " T1#" + WHITE_BRIGHT + " T2#"
            + WHITE_BRIGHT + " T3#" + WHITE_BRIGHT + " T4#" + WHITE_BRIGHT + " T5#" + WHITE_BRIGHT + " T6#"
            + WHITE_BRIGHT + " S#200 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#200 "
            + "T0#" + WHITE_BRIGHT + " T1#" + WHITE_BRIGHT + " T2#"
            + WHITE_BRIGHT + " T3#" + WHITE_BRIGHT + " T4#" + WHITE_BRIGHT + " T5#" + WHITE_BRIGHT + " T6#"
            + WHITE_BRIGHT + " S#200 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";

    /**
     * A single 600 flash of all seven T channels, then off.
     */
    private static final String WORKOUT_CONFIRM_STOP_PATTERN = "T0#" + WHITE_BRIGHT + " T1#" + WHITE_BRIGHT + " T2#"
            + WHITE_BRIGHT + " T3#" + WHITE_BRIGHT + " T4#" + WHITE_BRIGHT
            + " T5#" + WHITE_BRIGHT + " T6#" + WHITE_BRIGHT + " S#600 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";

    /**
     * A single 400 flash of all seven T channels, then off.
     */
    private static final String WORKOUT_PAUSE_PATTERN = "T0#" + WHITE_BRIGHT +
                    " T1#" + WHITE_BRIGHT + " T2#" + WHITE_BRIGHT + " T3#"
                    + WHITE_BRIGHT + " T4#" + WHITE_BRIGHT + " T5#" + WHITE_BRIGHT + " T6#"
                    + WHITE_BRIGHT + " S#400 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0";
    
    static {

        // All three commands are type 2 because their patterns use only T tokens.
        WORKOUT_START_RESUME_CMD = new BLedCmd(2,
                WORKOUT_START_RESUME_PATTERN);
        WORKOUT_CONFIRM_STOP_CMD = new BLedCmd(2,
                WORKOUT_CONFIRM_STOP_PATTERN);
        WORKOUT_PAUSE_CMD = new BLedCmd(2,
                WORKOUT_PAUSE_PATTERN);
    }

    /**
     * Refers to the same object as WORKOUT_CONFIRM_STOP_CMD, so the two are equal by reference and
     * show the same 600 flash.
     */
    static final BLedCmd PLAN_INTERVAL_COMPLETE = WORKOUT_CONFIRM_STOP_CMD;

    static BLedCmd TURN_AROUND(int delayMs) {

        String pattern;
        int type;

        // Elemnt (type 1, L channels): a WHITE_BRIGHT head with WHITE and WHITE_DULL trailing
        // moves from L1 down to L0, turns, runs up to L6 and fades out. Otherwise (type 2, T
        // channels): a glow grows at T3, then splits into two heads that move out to T0 and T6 and
        // go dark.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            type = 1;
            // @formatter:off
            pattern = ""
                    + "L1#" + WHITE_BRIGHT + " L2#" + WHITE + " L3#" + WHITE_DULL        + " S#100 "
                    + "L0#" + WHITE_BRIGHT + " L1#" + WHITE + " L2#" + WHITE_DULL	   + " L3#0 S#100 "
                    + "L0#" + WHITE        + " L1#" + WHITE_BRIGHT + " L2#0"            + " S#100 "
                    + "L2#" + WHITE_BRIGHT + " L1#" + WHITE        + " L0#" + WHITE_DULL + " S#100 "
                    + "L3#" + WHITE_BRIGHT + " L2#" + WHITE        + " L1#" + WHITE_DULL + " L0#0 S#100 "
                    + "L4#" + WHITE_BRIGHT + " L3#" + WHITE        + " L2#" + WHITE_DULL + " L1#0 S#100 "
                    + "L5#" + WHITE_BRIGHT + " L4#" + WHITE        + " L3#" + WHITE_DULL + " L2#0 S#100 "
                    + "L6#" + WHITE_BRIGHT + " L5#" + WHITE        + " L4#" + WHITE_DULL + " L3#0 S#100 "
                    + "L6#" + WHITE        + " L5#" + WHITE_DULL   + " L4#0"  			 + " S#100 "
                    + "L6#" + WHITE_DULL   + " L5#0"               + " S#100 "
                    + "L6#0"
                    + " S#waitTime REPEAT#0 ";
            // @formatter:on
        } else {
            // @formatter:off
            pattern = ""
                    + "T3#" + WHITE_DULL   +" S#100 "
                    + "T2#" + WHITE_DULL    + " T3#" + WHITE        + " T4#" + WHITE_DULL   + " S#100 "
                    + "T1#" + WHITE_DULL    + " T2#" + WHITE        + " T3#" + WHITE_BRIGHT + " T4#" + WHITE         + " T5#" + WHITE_DULL + " S#100 "
                    + "T0#" + WHITE_DULL    + " T1#" + WHITE        + " T2#" + WHITE_BRIGHT + " T3#0" + " T4#" + WHITE_BRIGHT         + " T5#" + WHITE + " T6#" + WHITE_DULL          + " S#100 "
                    + "T0#" + WHITE+ " T1#" + WHITE_BRIGHT         + " T2#0" + " T4#0" + " T5#" + WHITE_BRIGHT          + " T6#" + WHITE    + " S#100 "
                    + "T0#" + WHITE_BRIGHT + " T1#0" + " T5#0" + " T6#" + WHITE_BRIGHT        + " S#100 "
                    + "T0#0" + " T6#0"
                    + " S#waitTime REPEAT#0";
            // @formatter:on
            type = 2;
        }

        // Insert the pause between repeats
        pattern = pattern.replaceAll("waitTime", "" + delayMs);

        // Every frame step is S#100, and the last step is the caller's delayMs, written verbatim
        // with no range check, before REPEAT#0.
        return new BLedCmd(type, pattern);
    }

    static BLedCmd TURN_LEFT(int delayMs) {

        String pattern;

        // Elemnt: a WHITE_BRIGHT head with WHITE and WHITE_DULL behind it runs from T4 to T0; each
        // frame clears the LED three behind the head.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            // @formatter:off
            pattern = "T4#" + WHITE_BRIGHT + " S#100 "
                    + "T3#" + WHITE_BRIGHT + " T4#" + WHITE + " S#100 "
                    + "T2#" + WHITE_BRIGHT + " T3#" + WHITE + " T4#" + WHITE_DULL + " S#100 "
                    + "T1#" + WHITE_BRIGHT + " T2#" + WHITE + " T3#" + WHITE_DULL + " T4#0 S#100 "
                    + "T0#" + WHITE_BRIGHT + " T1#" + WHITE + " T2#" + WHITE_DULL + " T3#0 S#100 "
                    + "T0#" + WHITE + " T1#" + WHITE_DULL + " T2#0 S#100 "
                    + "T0#" + WHITE_DULL + " T1#0 S#100 "
                    + "T0#0"
                    + " S#waitTime REPEAT#0";
            // @formatter:on
        } else {
            // @formatter:off
            pattern = "T6#" + WHITE_BRIGHT + " S#100 "
                    + "T5#" + WHITE_BRIGHT + " T6#" + WHITE + " S#100 "
                    + "T4#" + WHITE_BRIGHT + " T5#" + WHITE+ " T6#" + WHITE_DULL + " S#100 "
                    + "T3#" + WHITE_BRIGHT + " T4#" + WHITE + " T5#" + WHITE_DULL + " T6#0 S#100 "
                    + "T2#" + WHITE_BRIGHT + " T3#" + WHITE + " T4#" + WHITE_DULL + " T5#0 S#100 "
                    + "T1#" + WHITE_BRIGHT + " T2#" + WHITE+ " T3#" + WHITE_DULL + " T4#0 S#100 "
                    + "T0#" + WHITE_BRIGHT + " T1#" + WHITE + " T2#" + WHITE_DULL + " T3#0 S#100 "
                    + "T0#" + WHITE + " T1#" + WHITE_DULL + " T2#0 S#100 "
                    + "T0#" + WHITE_DULL + " T1#0 S#100 "
                    + "T0#0"
                    + " S#waitTime REPEAT#0";
            // @formatter:on
        }

        // delayMs fills the final S# before REPEAT#0; e.g. 1500 gives "... T0#0 S#1500 REPEAT#0".
        pattern = pattern.replaceAll("waitTime", "" + delayMs);

        // Type 2 on both variants, since both patterns use T tokens only.
        return new BLedCmd(2, pattern);
    }

    /**
     * Mirror of TURN_LEFT: the head runs from T0 up to T4 on Elemnt, or up to T6 otherwise.
     */
    static BLedCmd TURN_RIGHT(int delayMs) {

        String pattern;

        // The Elemnt frames are the first five of the other branch, ending at T4 instead of T6.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            // @formatter:off
            pattern = "T0#" + WHITE_BRIGHT + " S#100 "
                    + "T1#" + WHITE_BRIGHT + " T0#" + WHITE         + " S#100 "
                    + "T2#" + WHITE_BRIGHT + " T1#" + WHITE + " T0#" + WHITE_DULL         + " S#100 "
                    + "T3#" + WHITE_BRIGHT + " T2#" + WHITE + " T1#" + WHITE_DULL + " T0#0 S#100 "
                    + "T4#" + WHITE_BRIGHT + " T3#" + WHITE + " T2#" + WHITE_DULL + " T1#0 S#100 "
                    + "T4#" + WHITE         + " T3#" + WHITE_DULL + " T2#0 S#100 "
                    + "T4#" + WHITE_DULL    + " T3#0 S#100 "
                    + "T4#0"
                    + " S#waitTime REPEAT#0";
            // @formatter:on
        } else {
            // @formatter:off
            pattern = "T0#" + WHITE_BRIGHT + " S#100 "
                    + "T1#" + WHITE_BRIGHT + " T0#" + WHITE         + " S#100 "
                    + "T2#" + WHITE_BRIGHT + " T1#" + WHITE + " T0#" + WHITE_DULL         + " S#100 "
                    + "T3#" + WHITE_BRIGHT + " T2#" + WHITE + " T1#" + WHITE_DULL + " T0#0 S#100 "
                    + "T4#" + WHITE_BRIGHT + " T3#" + WHITE + " T2#" + WHITE_DULL + " T1#0 S#100 "
                    + "T5#" + WHITE_BRIGHT + " T4#" + WHITE + " T3#" + WHITE_DULL + " T2#0 S#100 "
                    + "T6#" + WHITE_BRIGHT + " T5#" + WHITE + " T4#" + WHITE_DULL + " T3#0 S#100 "
                    + "T6#" + WHITE         + " T5#" + WHITE_DULL + " T4#0 S#100 "
                    + "T6#" + WHITE_DULL    + " T5#0 S#100 "
                    + "T6#0"
                    + " S#waitTime REPEAT#0";
            // @formatter:on
        }

        pattern = pattern.replaceAll("waitTime", "" + delayMs);

        return new BLedCmd(2, pattern);
    }

    static BLedCmd TURN_STRAIGHT(int delayMs) {

        String pattern;
        int type;

        // Elemnt uses L tokens, hence type 1: a comet runs from L6 down to L0.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            type = 1;
            // @formatter:off
            pattern = "L6#" + WHITE_BRIGHT + " S#100 "
                    + "L5#" + WHITE_BRIGHT + " L6#" + WHITE          + " S#100 "
                    + "L4#" + WHITE_BRIGHT + " L5#" + WHITE + " L6#" + WHITE_DULL          + " S#100 "
                    + "L3#" + WHITE_BRIGHT + " L4#" + WHITE + " L5#" + WHITE_DULL + " L6#0 S#100 "
                    + "L2#" + WHITE_BRIGHT + " L3#" + WHITE + " L4#" + WHITE_DULL + " L5#0 S#100 "
                    + "L1#" + WHITE_BRIGHT + " L2#" + WHITE + " L3#" + WHITE_DULL + " L4#0 S#100 "
                    + "L0#" + WHITE_BRIGHT + " L1#" + WHITE + " L2#" + WHITE_DULL + " L3#0 S#100 "
                    + "L0#" + WHITE         + " L1#" + WHITE_DULL + " L2#0 S#100 "
                    + "L0#" + WHITE_DULL    + " L1#0 S#100 "
                    + "L0#0"
                    + " S#waitTime REPEAT#0";
            // @formatter:on
        } else {
            // Otherwise two heads start at T0 and T6 and converge on T3, which then fades through
            // WHITE and WHITE_DULL to off.
            type = 2;
            // @formatter:off
            pattern = ""
                    + "T0#" + WHITE_BRIGHT + " T6#" + WHITE_BRIGHT + " S#100 "
                    + "T0#" + WHITE        + " T1#" + WHITE_BRIGHT           + " T5#" + WHITE_BRIGHT + " T6#" + WHITE          + " S#100 "
                    + "T0#" + WHITE_DULL   + " T1#" + WHITE             + " T2#" + WHITE_BRIGHT    + " T4#" + WHITE_BRIGHT     + " T5#" + WHITE          + " T6#" + WHITE_DULL          + " S#100 "
                    + "T0#0"               + " T1#" + WHITE_DULL        + " T2#" + WHITE           + " T3#" + WHITE_BRIGHT     + " T4#" + WHITE          + " T5#" + WHITE_DULL + " T6#0" + " S#100 "
                    + "T1#0"               + " T2#" + WHITE_DULL        + " T3#" + WHITE           + " T4#" + WHITE_DULL       + " T5#0 S#100 "
                    + "T2#0"               + " T3#" + WHITE_DULL        + " T4#0 S#100 "
                    + "T3#0"
                    + " S#waitTime REPEAT#0";
            // @formatter:on
        }

        // As in the other TURN_* builders, the delay becomes the last S# step before REPEAT#0.
        pattern = pattern.replaceAll("waitTime", "" + delayMs);

        return new BLedCmd(type, pattern);
    }
    
    static BLedCmd TURN_GENERIC(int delayMs) {

        String pattern;

        // Elemnt: heads start at T0 and T4 and meet at T2. The other branch produces the same
        // string as TURN_STRAIGHT's non-Elemnt pattern.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            // @formatter:off
            pattern = ""
                        + "T0#" + WHITE_BRIGHT              + " T4#" + WHITE_BRIGHT + " S#100 "
                        + "T0#" + WHITE        + " T1#" + WHITE_BRIGHT     + " T3#" + WHITE_BRIGHT + " T4#" + WHITE       + " S#100 "
                        + "T0#" + WHITE_DULL   + " T1#" + WHITE            + " T2#" + WHITE_BRIGHT + " T3#" + WHITE       + " T4#" + WHITE_DULL + " S#100 "
                        + "T0#0"               + " T1#" + WHITE_DULL       + " T2#" + WHITE        + " T3#" + WHITE_DULL  + " T4#0 S#100 "
                        + "T1#0"               + " T2#" + WHITE_DULL       + " T3#0 S#100 "
                        + "T2#0"
                        + " S#waitTime REPEAT#0";
            // @formatter:on
        } else {
            // @formatter:off
            pattern = ""
            			+ "T0#" + WHITE_BRIGHT + " T6#" + WHITE_BRIGHT + " S#100 "
                        + "T0#" + WHITE        + " T1#" + WHITE_BRIGHT           + " T5#" + WHITE_BRIGHT + " T6#" + WHITE          + " S#100 "
                        + "T0#" + WHITE_DULL   + " T1#" + WHITE             + " T2#" + WHITE_BRIGHT    + " T4#" + WHITE_BRIGHT     + " T5#" + WHITE          + " T6#" + WHITE_DULL          + " S#100 "
                        + "T0#0"               + " T1#" + WHITE_DULL        + " T2#" + WHITE           + " T3#" + WHITE_BRIGHT     + " T4#" + WHITE          + " T5#" + WHITE_DULL + " T6#0" + " S#100 "
                        + "T1#0"               + " T2#" + WHITE_DULL        + " T3#" + WHITE           + " T4#" + WHITE_DULL       + " T5#0 S#100 "
                        + "T2#0"               + " T3#" + WHITE_DULL        + " T4#0 S#100 "
                        + "T3#0"
                        + " S#waitTime REPEAT#0";
            // @formatter:on
        }

        pattern = pattern.replaceAll("waitTime", "" + delayMs);

        // Type 2 on both variants, unlike TURN_STRAIGHT, because both branches use T tokens.
        return new BLedCmd(2, pattern);
    }

    @NonNull
    static BLedCmd SEGMENT_NEAR(int delayMs) {

        String pattern;

        // Same converging layout as TURN_GENERIC, built from the ORANGE shades instead of white.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            // @formatter:off
            pattern = ""
                    + "T0#" + ORANGE_BRIGHT + " T4#" + ORANGE_BRIGHT + " S#100 "
                   + "T0#" + ORANGE          + " T1#" + ORANGE_BRIGHT           + " T3#" + ORANGE_BRIGHT      + " T4#" + ORANGE           + " S#100 "
                   + "T0#" + ORANGE_DULL     + " T1#" + ORANGE                  + " T2#" + ORANGE_BRIGHT      + " T3#" + ORANGE           + " T4#" + ORANGE_BRIGHT + " S#100 "
                   + "T0#0"                  + " T1#" + ORANGE_DULL             + " T2#" + ORANGE             + " T3#" + ORANGE_DULL      + " T4#0 S#100 "
                   + "T1#0"                  + " T2#" + ORANGE_DULL             + " T3#0 S#100 "
                   + "T2#0"
                    + " S#waitTime REPEAT#0";
            // @formatter:on
        } else {
            // @formatter:off
             pattern = ""
               		   + "T0#" + ORANGE_BRIGHT           + " T6#" + ORANGE_BRIGHT + " S#100 "
                       + "T0#" + ORANGE          + " T1#" + ORANGE_BRIGHT           + " T5#" + ORANGE_BRIGHT  + " T6#" + ORANGE           + " S#100 "
                       + "T0#" + ORANGE_DULL     + " T1#" + ORANGE                  + " T2#" + ORANGE_BRIGHT  + " T4#" + ORANGE_BRIGHT     	    + " T5#" + ORANGE + " T6#" + ORANGE_DULL + " S#100 "
                       + "T0#0"                  + " T1#" + ORANGE_DULL             + " T2#" + ORANGE         + " T3#" + ORANGE_BRIGHT            + " T4#" + ORANGE   + " T5#" + ORANGE_DULL      + " T6#0" + " S#100 "
                       + "T1#0"                  + " T2#" + ORANGE_DULL             + " T3#" + ORANGE         + " T4#" + ORANGE_DULL              + " T5#0" + " S#100 "
                       + "T2#0"                  + " T3#" + ORANGE_DULL             + " T4#0" + " S#100 "
                       + "T3#0"
                       + " S#waitTime REPEAT#0";
            // @formatter:on
        }

        // e.g. delayMs 2000 ends the pattern with "S#2000 REPEAT#0".
        pattern = pattern.replaceAll("waitTime", "" + delayMs);

        return new BLedCmd(2, pattern);
    }

    // @formatter:off
    @NonNull
    private static BLedCmd ZONE_5_0 = BApplication.BOLT_TYPE.isElemnt() ? new BLedCmd(1, "L6#" + WHITE) :
        new BLedCmd(2, "T0#" + WHITE);
    
    /**
     * Zone bars grow from one end of the strip, L6 on Elemnt (type 1) or T0 otherwise (type 2), by
     * one LED per zone index: ZONE_c_n lights n+1 LEDs, the earlier ones in a _DULL shade, and
     * zone 0 is a single WHITE LED. The colour family changes as the index rises, and the 5-zone
     * table has no DARKBLUE or YELLOW step.
     */
    @NonNull
    private static BLedCmd ZONE_5_1 = BApplication.BOLT_TYPE.isElemnt() ? 
        new BLedCmd(1, "L6#" + LIGHTBLUE_DULL + " L5#" + LIGHTBLUE) : 
        new BLedCmd(2, "T0#" + LIGHTBLUE_DULL + " T1#" + LIGHTBLUE);
    
    @NonNull
    private static BLedCmd ZONE_5_2 = BApplication.BOLT_TYPE.isElemnt() ? 
        new BLedCmd(1, "L6#" + GREEN_DULL + " L5#" + GREEN_DULL + " L4#" + GREEN) :
        new BLedCmd(2, "T0#" + GREEN_DULL + " T1#" + GREEN_DULL + " T2#" + GREEN);
    
    @NonNull
    private static BLedCmd ZONE_5_3 = BApplication.BOLT_TYPE.isElemnt() ? 
        new BLedCmd(1, "L6#" + ORANGE_DULL + " L5#" + ORANGE_DULL + " L4#" + ORANGE_DULL + " L3#" + ORANGE) :
        new BLedCmd(2, "T0#" + ORANGE_DULL + " T1#" + ORANGE_DULL+ " T2#" + ORANGE_DULL + " T3#" + ORANGE);
    
    @NonNull
    private static BLedCmd ZONE_5_4 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + RED_DULL + " L5#" + RED_DULL + " L4#" + RED_DULL + " L3#" + RED_DULL + " L2#" + RED) :
		new BLedCmd(2, "T0#" + RED_DULL + " T1#" + RED_DULL + " T2#" + RED_DULL + " T3#" + RED_DULL + " T4#" + RED);
    
    @NonNull
    private static BLedCmd ZONE_6_0 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + WHITE) :
		new BLedCmd(2, "T0#" + WHITE);
    
    /**
     * From six zones upward, index 1 uses DARKBLUE, and index 2 moves to LIGHTBLUE.
     */
    @NonNull
    private static BLedCmd ZONE_6_1 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + DARKBLUE_DULL + " L5#" + DARKBLUE) :
		new BLedCmd(2, "T0#" + DARKBLUE_DULL + " T1#" + DARKBLUE);
    
    @NonNull
    private static BLedCmd ZONE_6_2 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + LIGHTBLUE_DULL + " L5#" + LIGHTBLUE_DULL + " L4#" + LIGHTBLUE) :
		new BLedCmd(2, "T0#" + LIGHTBLUE_DULL + " T1#" + LIGHTBLUE_DULL + " T2#" + LIGHTBLUE);
    
    @NonNull
    private static BLedCmd ZONE_6_3 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + GREEN_DULL + " L5#" + GREEN_DULL + " L4#" + GREEN_DULL + " L3#" + GREEN) :
		new BLedCmd(2, "T0#" + GREEN_DULL + " T1#" + GREEN_DULL + " T2#" + GREEN_DULL + " T3#" + GREEN);
    
    @NonNull
    private static BLedCmd ZONE_6_4 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + YELLOW_DULL + " L5#" + YELLOW_DULL + " L4#" + YELLOW_DULL + " L3#" + YELLOW_DULL + " L2#" + YELLOW) :
		new BLedCmd(2, "T0#" + YELLOW_DULL + " T1#" + YELLOW_DULL + " T2#" + YELLOW_DULL + " T3#" + YELLOW_DULL + " T4#" + YELLOW);
    
    @NonNull
    private static BLedCmd ZONE_6_5 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + RED_DULL + " L5#" + RED_DULL + " L4#" + RED_DULL + " L3#" + RED_DULL + " L2#" + RED_DULL + " L1#" + RED) :
		new BLedCmd(2, "T0#" + RED_DULL + " T1#" + RED_DULL + " T2#" + RED_DULL + " T3#" + RED_DULL + " T4#" + RED_DULL + " T5#" + RED);
    
    /**
     * The 7-zone table inserts an ORANGE step between YELLOW and RED.
     */
    @NonNull
    private static BLedCmd ZONE_7_0 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + WHITE) :
		new BLedCmd(2, "T0#" + WHITE);
    
    @NonNull
    private static BLedCmd ZONE_7_1 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + DARKBLUE_DULL + " L5#" + DARKBLUE) :
		new BLedCmd(2, "T0#" + DARKBLUE_DULL + " T1#" + DARKBLUE);
    
    @NonNull
    private static BLedCmd ZONE_7_2 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + LIGHTBLUE_DULL + " L5#" + LIGHTBLUE_DULL + " L4#" + LIGHTBLUE) :
		new BLedCmd(2, "T0#" + LIGHTBLUE_DULL + " T1#" + LIGHTBLUE_DULL + " T2#" + LIGHTBLUE);
    
    @NonNull
    private static BLedCmd ZONE_7_3 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + GREEN_DULL + " L5#" + GREEN_DULL + " L4#" + GREEN_DULL + " L3#" + GREEN) :
		new BLedCmd(2, "T0#" + GREEN_DULL + " T1#" + GREEN_DULL + " T2#" + GREEN_DULL + " T3#" + GREEN);
    
    @NonNull
    private static BLedCmd ZONE_7_4 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + YELLOW_DULL + " L5#" + YELLOW_DULL + " L4#" + YELLOW_DULL + " L3#" + YELLOW_DULL + " L2#" + YELLOW) :
		new BLedCmd(2, "T0#" + YELLOW_DULL + " T1#" + YELLOW_DULL + " T2#" + YELLOW_DULL + " T3#" + YELLOW_DULL + " T4#" + YELLOW);
    
    @NonNull
    private static BLedCmd ZONE_7_5 = BApplication.BOLT_TYPE.isElemnt() ? 
		new BLedCmd(1, "L6#" + ORANGE_DULL + " L5#" + ORANGE_DULL + " L4#" + ORANGE_DULL + " L3#" + ORANGE_DULL + " L2#" + ORANGE_DULL + " L1#" + ORANGE) :
		new BLedCmd(2, "T0#" + ORANGE_DULL + " T1#" + ORANGE_DULL + " T2#" + ORANGE_DULL + " T3#" + ORANGE_DULL + " T4#" + ORANGE_DULL + " T5#" + ORANGE);
    
    @NonNull
    private static BLedCmd ZONE_7_6 = BApplication.BOLT_TYPE.isElemnt() ? 
    	new BLedCmd(1, "L6#" + RED_DULL + " L5#" + RED_DULL + " L4#" + RED_DULL + " L3#" + RED_DULL + " L2#" + RED_DULL + " L1#" + RED_DULL + " L0#" + RED) :
    	new BLedCmd(2, "T0#" + RED_DULL + " T1#" + RED_DULL + " T2#" + RED_DULL + " T3#" + RED_DULL + " T4#" + RED_DULL + " T5#" + RED_DULL + " T6#" + RED_DULL);
    
    /**
     * The 8-zone table repeats the 7-zone colours and adds a PINK step at index 7.
     */
    @NonNull
    private static BLedCmd ZONE_8_0 = BApplication.BOLT_TYPE.isElemnt() ? 
        	new BLedCmd(1, "L6#" + WHITE) :
        	new BLedCmd(2, "T0#" + WHITE);
        
        @NonNull
        private static BLedCmd ZONE_8_1 = BApplication.BOLT_TYPE.isElemnt() ? 
        	new BLedCmd(1, "L6#" + DARKBLUE_DULL + " L5#" + DARKBLUE) :
        	new BLedCmd(2, "T0#" + DARKBLUE_DULL + " T1#" + DARKBLUE);
        
        @NonNull
        private static BLedCmd ZONE_8_2 = BApplication.BOLT_TYPE.isElemnt() ? 
        	new BLedCmd(1, "L6#" + LIGHTBLUE_DULL + " L5#" + LIGHTBLUE_DULL + " L4#" + LIGHTBLUE) :
        	new BLedCmd(2, "T0#" + LIGHTBLUE_DULL + " T1#" + LIGHTBLUE_DULL + " T2#" + LIGHTBLUE);
        
        @NonNull
        private static BLedCmd ZONE_8_3 = BApplication.BOLT_TYPE.isElemnt() ? 
        	new BLedCmd(1, "L6#" + GREEN_DULL + " L5#" + GREEN_DULL + " L4#" + GREEN_DULL + " L3#" + GREEN) :
        	new BLedCmd(2, "T0#" + GREEN_DULL + " T1#" + GREEN_DULL + " T2#" + GREEN_DULL + " T3#" + GREEN);
        
        @NonNull
        private static BLedCmd ZONE_8_4 = BApplication.BOLT_TYPE.isElemnt() ? 
        	new BLedCmd(1, "L6#" + YELLOW_DULL + " L5#" + YELLOW_DULL + " L4#" + YELLOW_DULL + " L3#" + YELLOW_DULL + " L2#" + YELLOW) :
        	new BLedCmd(2, "T0#" + YELLOW_DULL + " T1#" + YELLOW_DULL + " T2#" + YELLOW_DULL + " T3#" + YELLOW_DULL + " T4#" + YELLOW);
        
        @NonNull
        private static BLedCmd ZONE_8_5 = BApplication.BOLT_TYPE.isElemnt() ? 
        	new BLedCmd(1, "L6#" + ORANGE_DULL + " L5#" + ORANGE_DULL + " L4#" + ORANGE_DULL + " L3#" + ORANGE_DULL + " L2#" + ORANGE_DULL + " L1#" + ORANGE) :
        	new BLedCmd(2, "T0#" + ORANGE_DULL + " T1#" + ORANGE_DULL + " T2#" + ORANGE_DULL + " T3#" + ORANGE_DULL + " T4#" + ORANGE_DULL + " T5#" + ORANGE);
        
        @NonNull
        private static BLedCmd ZONE_8_6 = BApplication.BOLT_TYPE.isElemnt() ?
        	new BLedCmd(1, "L6#" + RED_DULL + " L5#" + RED_DULL + " L4#" + RED_DULL + " L3#" + RED_DULL + " L2#" + RED_DULL + " L1#" + RED_DULL + " L0#" + RED) :
        	new BLedCmd(2, "T0#" + RED_DULL + " T1#" + RED_DULL + " T2#" + RED_DULL + " T3#" + RED_DULL + " T4#" + RED_DULL + " T5#" + RED_DULL + " T6#" + RED);
        
        /**
         * The only animated zone: the pink bar is drawn, held for 200, cleared for 200 and
         * repeated with REPEAT#0. Every other zone command is a single frame with no S# token.
         */
        @NonNull
        private static BLedCmd ZONE_8_7 = BApplication.BOLT_TYPE.isElemnt() ?
            	new BLedCmd(1, "L6#" + PINK_DULL + " L5#" + PINK_DULL + " L4#" + PINK_DULL + " L3#" + PINK_DULL + " L2#" + PINK_DULL + " L1#" + PINK_DULL + " L0#" + PINK + " S#200 L0#0 L1#0 L2#0 L3#0 L4#0 L5#0 L6#0 S#200 REPEAT#0") :
            	new BLedCmd(2, "T0#" + PINK_DULL + " T1#" + PINK_DULL + " T2#" + PINK_DULL + " T3#" + PINK_DULL + " T4#" + PINK_DULL + " T5#" + PINK_DULL + " T6#" + PINK + " S#200 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#200 REPEAT#0");
    // @formatter:on
    
    @NonNull
    public static BLedCmd ZONE(int zone, int zoneCount) {
        // For zoneCount 5 to 8 and zone 0 to zoneCount-1, the method returns a shared prebuilt
        // command. An unmatched inner switch breaks out to the fallback below, e.g. ZONE(5, 5); an
        // unlisted count such as ZONE(0, 4) goes there directly.
        switch (zoneCount) {
            case 5:
                switch (zone) {
                    case 0:
                        return ZONE_5_0;
                    case 1:
                        return ZONE_5_1;
                    case 2:
                        return ZONE_5_2;
                    case 3:
                        return ZONE_5_3;
                    case 4:
                        return ZONE_5_4;
                }
                break;
            case 6:
                switch (zone) {
                    case 0:
                        return ZONE_6_0;
                    case 1:
                        return ZONE_6_1;
                    case 2:
                        return ZONE_6_2;
                    case 3:
                        return ZONE_6_3;
                    case 4:
                        return ZONE_6_4;
                    case 5:
                        return ZONE_6_5;
                }
                break;
            case 7:
                switch (zone) {
                    case 0:
                        return ZONE_7_0;
                    case 1:
                        return ZONE_7_1;
                    case 2:
                        return ZONE_7_2;
                    case 3:
                        return ZONE_7_3;
                    case 4:
                        return ZONE_7_4;
                    case 5:
                        return ZONE_7_5;
                    case 6:
                        return ZONE_7_6;
                }
                break;
            case 8:
                switch (zone) {
                    case 0:
                        return ZONE_8_0;
                    case 1:
                        return ZONE_8_1;
                    case 2:
                        return ZONE_8_2;
                    case 3:
                        return ZONE_8_3;
                    case 4:
                        return ZONE_8_4;
                    case 5:
                        return ZONE_8_5;
                    case 6:
                        return ZONE_8_6;
                    case 7:
                        return ZONE_8_7;
                }
               break;
        }
        
        // Hockey.assert_ receives the bad values; if it returns, the caller gets a new type-1
        // command with an empty pattern on either variant.
        Hockey.assert_("Invalid zone", zone, zoneCount);
        return new BLedCmd(1, "");
    }

    /**
     * Eight frames, each followed by S#45, alternate between the even T channels (T0, T2, T4, T6)
     * and the odd ones (T1, T3, T5) in GREEN_LIGHT, then an all-off frame for 200 and a bare
     * REPEAT token.
     */
    private static final String PHONE_CALL_PATTERN = "T0#" + GREEN_LIGHT + " T1#0 T2#" + GREEN_LIGHT + " T3#0 T4#" + GREEN_LIGHT + " T5#0 T6#"
            + GREEN_LIGHT + " S#45 T0#0 T1#" + GREEN_LIGHT + " T2#0 T3#" + GREEN_LIGHT + " T4#0 T5#"
            + GREEN_LIGHT + " T6#0 S#45 T0#" + GREEN_LIGHT + " T1#0 T2#" + GREEN_LIGHT + " T3#0 T4#"
            + GREEN_LIGHT + " T5#0 T6#" + GREEN_LIGHT + " S#45  T0#0 T1#" + GREEN_LIGHT + " T2#0 T3#" 
            + GREEN_LIGHT + " T4#0 T5#" + GREEN_LIGHT + " T6#0 S#45 T0#" + GREEN_LIGHT + " T1#0 T2#" 
            + GREEN_LIGHT + " T3#0 T4#" + GREEN_LIGHT + " T5#0 T6#" + GREEN_LIGHT + " S#45 T0#0 T1#" 
            + GREEN_LIGHT + " T2#0 T3#" + GREEN_LIGHT + " T4#0 T5#" + GREEN_LIGHT + " T6#0 S#45 T0#" 
            + GREEN_LIGHT + " T1#0 T2#" + GREEN_LIGHT + " T3#0 T4#" + GREEN_LIGHT + " T5#0 T6#" + GREEN_LIGHT + 
            " S#45 T0#0 T1#" + GREEN_LIGHT + " T2#0 T3#" + GREEN_LIGHT + " T4#0 T5#" + GREEN_LIGHT + " T6#0 S#45 " +
            "T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#200 REPEAT";
    @NonNull
    private static String EMAIL_PATTERN;
    @NonNull
    private static String SMS_PATTERN;

    static {
        
        // Both variants draw a bar that widens from the centre, T2 of T0 to T4 on Elemnt or T3 of
        // T0 to T6 otherwise, by one LED per side each 110 step until the row is full. It then
        // holds for 720, clears for 100 and ends with REPEAT#2.
        if (BApplication.BOLT_TYPE.isElemnt()) {
                EMAIL_PATTERN = "T0#0 T1#0 T2#" + LIGHTBLUE + " T3#0 T4#0 S#110 T0#0 T1#" + LIGHTBLUE
                    + " T2#" + LIGHTBLUE + " T3#" + LIGHTBLUE + " T4#0 S#110 T0#" + LIGHTBLUE + " T1#" + LIGHTBLUE + " T2#" + LIGHTBLUE + " T3#"
                    + LIGHTBLUE + " T4#" + LIGHTBLUE + " S#720 T0#0 T1#0 T2#0 T3#0 T4#0 S#100 REPEAT#2";
        } else {
                EMAIL_PATTERN = "T0#0 T1#0 T2#0 T3#" + LIGHTBLUE + " T4#0 T5#0 T6#0 S#110 T0#0 T1#0 T2#" + LIGHTBLUE
                        + " T3#" + LIGHTBLUE + " T4#" + LIGHTBLUE + " T5#0 T6#0 S#110 T0#0 T1#" + LIGHTBLUE + " T2#" + LIGHTBLUE + " T3#" + LIGHTBLUE + " T4#"
                        + LIGHTBLUE + " T5#" + LIGHTBLUE + " T6#0 S#110 T0#" + LIGHTBLUE + " T1#" + LIGHTBLUE + " T2#" + LIGHTBLUE + " T3#"
                        + LIGHTBLUE + " T4#" + LIGHTBLUE + " T5#" + LIGHTBLUE + " T6#" + LIGHTBLUE + " S#720 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#100 REPEAT#2";
        }

        
        // Same widening shape as EMAIL_PATTERN, in GREEN_LIGHT, with REPEAT#4.
        if (BApplication.BOLT_TYPE.isElemnt()) {
            SMS_PATTERN = "T0#0 T1#0 T2#" + GREEN_LIGHT + " T3#0 T4#0 S#110 T0#0 T1#" + GREEN_LIGHT
                    + " T2#" + GREEN_LIGHT + " T3#" + GREEN_LIGHT + " T4#0 S#110 T0#" + GREEN_LIGHT + " T1#" + GREEN_LIGHT + " T2#" + GREEN_LIGHT + " T3#"
                    + GREEN_LIGHT + " T4#" + GREEN_LIGHT + " S#720 T0#0 T1#0 T2#0 T3#0 T4#0 S#100 REPEAT#4";
        } else {
            SMS_PATTERN = "T0#0 T1#0 T2#0 T3#" + GREEN_LIGHT + " T4#0 T5#0 T6#0 S#110 T0#0 T1#0 T2#" + GREEN_LIGHT
                    + " T3#" + GREEN_LIGHT + " T4#" + GREEN_LIGHT + " T5#0 T6#0 S#110 T0#0 T1#" + GREEN_LIGHT + " T2#" + GREEN_LIGHT + " T3#" + GREEN_LIGHT + " T4#"
                    + GREEN_LIGHT + " T5#" + GREEN_LIGHT + " T6#0 S#110 T0#" + GREEN_LIGHT + " T1#" + GREEN_LIGHT + " T2#" + GREEN_LIGHT + " T3#"
                    + GREEN_LIGHT + " T4#" + GREEN_LIGHT + " T5#" + GREEN_LIGHT + " T6#" + GREEN_LIGHT + " S#720 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#100 REPEAT#4";
        }

        // These three blank finals are declared after this block, which Java allows for a plain
        // assignment by simple name. The block must stay below PHONE_CALL_PATTERN, whose value it
        // reads.
        PHONE_CALL_CMD = new BLedCmd(2, PHONE_CALL_PATTERN);
        EMAIL_CMD = new BLedCmd(2, EMAIL_PATTERN);
        SMS_CMD = new BLedCmd(2, SMS_PATTERN);
    }

    static final BLedCmd PHONE_CALL_CMD;
    static final BLedCmd EMAIL_CMD;
    static final BLedCmd SMS_CMD;

    /**
     * Alternates even and odd T channels in YELLOW, 250 each, then a closing frame that names only
     * T0 to T4, followed by S#1 and a bare REPEAT; it is the same on both variants.
     */
    static final String WARNING_FLASH_PATTERN = "T0#" + YELLOW + " T1#0 T2#" + YELLOW + " T3#0 T4#" + YELLOW + " T5#0 T6#" + YELLOW
            + " S#250 T0#0 T1#" + YELLOW + " T2#0 T3#" + YELLOW + " T4#0 T5#" + YELLOW
            + " T6#0 S#250 T0#0 T1#0 T2#0 T3#0 T4#0 S#1 REPEAT";

    /**
     * Same shape in RED, with the closing frame clearing all seven T channels.
     */
    final static String ERROR_FLASH_PATTERN = "T0#" + RED + " T1#0 T2#" + RED + " T3#0 T4#" + RED + " T5#0 T6#" + RED
            + " S#250 T0#0 T1#" + RED + " T2#0 T3#" + RED + " T4#0 T5#" + RED
            + " T6#0 S#250 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#1 REPEAT";

    static final BLedCmd WARNING_FLASH_CMD;
    static final BLedCmd ERROR_FLASH_CMD;
    
    static {
        // Both flash commands are type 2, like the other T-only patterns.
        WARNING_FLASH_CMD = new BLedCmd(2, WARNING_FLASH_PATTERN);
        ERROR_FLASH_CMD = new BLedCmd(2, ERROR_FLASH_PATTERN);
        
        String pattern;
        
        // LAP_CMD reuses the widening-bar shape of EMAIL and SMS in WHITE, with REPEAT#4.
        if (BApplication.BOLT_TYPE.isElemnt()) {
                pattern = "T0#0 T1#0 T2#" + WHITE + " T3#0 T4#0 S#110 T0#0 T1#" + WHITE
                    + " T2#" + WHITE + " T3#" + WHITE + " T4#0 S#110 T0#" + WHITE + " T1#" + WHITE + " T2#" + WHITE + " T3#"
                    + WHITE + " T4#" + WHITE + " S#720 T0#0 T1#0 T2#0 T3#0 T4#0 S#100 REPEAT#4";
             LAP_CMD = new BLedCmd(2, pattern);
        } else {
             pattern = "T0#0 T1#0 T2#0 T3#" + WHITE + " T4#0 T5#0 T6#0 S#110 T0#0 T1#0 T2#" + WHITE
                     + " T3#" + WHITE + " T4#" + WHITE + " T5#0 T6#0 S#110 T0#0 T1#" + WHITE + " T2#" + WHITE + " T3#" + WHITE + " T4#"
                     + WHITE + " T5#" + WHITE + " T6#0 S#110 T0#" + WHITE + " T1#" + WHITE + " T2#" + WHITE + " T3#"
                     + WHITE + " T4#" + WHITE + " T5#" + WHITE + " T6#" + WHITE + " S#720 T0#0 T1#0 T2#0 T3#0 T4#0 T5#0 T6#0 S#100 REPEAT#4";
             LAP_CMD = new BLedCmd(2, pattern);
        }
    }
    /**
     * It has no initializer, so the value assigned in the block above stays; an initializer added
     * here would run after that block and replace it.
     */
    static @NonNull BLedCmd LAP_CMD;


    /**
     * Packs the four channels of an Android colour int into eight lowercase hex digits, alpha
     * first, which is the form the pattern tokens carry; e.g. 0x80FF0000 gives "80ff0000".
     */
    @NonNull
    private static String colorToHex(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // %02x zero-pads each channel, so every colour gives exactly eight digits, e.g. an alpha
        // of 5 becomes "05".
        return String.format("%02x%02x%02x%02x", a, r, g, b);
    }

    /**
     * Calling any static method triggers class initialisation, so this runs every static block and
     * field initializer above and reads BApplication.BOLT_TYPE at that moment. BOLT_TYPE should
     * hold its final value before this or any other member is first used.
     */
    public static void doStaticInitialisation() {
        // Dummy method used to force class init
    }
}
