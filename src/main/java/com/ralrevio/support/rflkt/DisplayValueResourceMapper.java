/*
 * Turns display-configuration enum constants and integer icon indices into Android drawable IDs
 * and localized label strings. Each public static method is a stateless switch. It handles null
 * input first, then reads Resources from the caller's Context, and returns the resource chosen for
 * the matched case. The toString overloads are chosen by argument type. Two of them also take a
 * DisplayCfgType, which selects a device-specific string family (ECHO_ or RFLKT_ keys) before the
 * value itself is matched. Nothing is shared between calls, so the methods can be called in any
 * order.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

/**
 * Has only static methods and no fields, so no instance is needed and no state carries from one
 * lookup to the next.
 */
public class DisplayValueResourceMapper {

    /**
     * Map the {@link DisplayButtonFunction} to an icon.
     * 
     * @param displayButtonFunction
     * @return resource or R.drawable.ic_action_new if not found.
     */
    @DrawableRes
    public static int toIcon(@Nullable DisplayButtonFunction displayButtonFunction) {
        // The icon is chosen by the function alone, with no DisplayCfgType, so every device type
        // shows the same icon. Null is handled before the switch because switching on a null enum
        // reference throws NullPointerException. It gets the same generic ic_action_new icon that
        // unknown constants get.
        if (displayButtonFunction == null) {
            return R.drawable.ic_action_new;
        }
        
        // One drawable per function. The drawable ID is returned directly, so no Context or
        // Resources lookup is needed here, unlike the toString overloads.
        switch (displayButtonFunction) {
        // PAGE_LEFT and hardwarePageLeft both resolve to ic_action_back, and PAGE_RIGHT and
        // hardwarePageRight both resolve to ic_action_forward. The icon alone therefore does not
        // tell the plain and hardware-prefixed paging functions apart; only the labels from
        // toString do.
        case PAGE_LEFT:
            return R.drawable.ic_action_back;
        case PAGE_RIGHT:
            return R.drawable.ic_action_forward;
        case LAP:
            return R.drawable.ic_action_repeat;
        // START_STOP_WORKOUT uses ic_action_play_over_video while PLAY_PAUSE_SONG uses
        // ic_action_play. Keep the two drawables distinct if either is changed, or the two buttons
        // will look the same.
        case START_STOP_WORKOUT:
            return R.drawable.ic_action_play_over_video;
        case PLAY_PAUSE_SONG:
            return R.drawable.ic_action_play;
        case SKIP_SONG:
            return R.drawable.ic_action_next;
        case TOGGLE_BACKLIGHT:
            return R.drawable.ic_action_brightness_medium;
            
        // hardware specific options
        case hardwarePageRight:
            // Reuses the drawables of the plain paging cases above, so changing PAGE_RIGHT's icon
            // does not change this one.
            return R.drawable.ic_action_forward;
        case hardwarePageLeft:
            return R.drawable.ic_action_back;
            
        // Reached by any DisplayButtonFunction constant not listed above. It ends with the same
        // ic_action_new as a null argument, so a caller cannot tell an unknown function from a
        // missing one by the icon.
        default:
            // The unmatched constant itself is handed to Logger.assert_ before the fallback icon
            // is returned.
            Logger.assert_(displayButtonFunction);
            return R.drawable.ic_action_new;
        }
    }
    
    /**
     * Map the {@link DisplayButtonFunction} to a string resource.
     * 
     * @param displayButtonFunction
     * @return resource, the "assign" string if no function is given, null if no config type is given,
     *         or a failure string (i.e. ERR)
     */
    @Nullable
    public static String toString(@NonNull Context context, DisplayButtonFunction displayButtonFunction, 
            DisplayCfgType displayCfgType) {
        // The config type is checked first, so a missing config type wins over everything else.
        // For example, toString(ctx, LAP, null) returns null, while toString(ctx, null, RFLKT)
        // returns the RFLKT assign label. Context is not touched on this path.
        if (displayCfgType == null) {
            return null;
        }

        // Resources is fetched only after the null config check, and one reference serves every
        // getString call below.
        Resources resources = context.getResources();
        
        // A null function does not yield null. It yields a per-device assign label, so an empty
        // button slot still gets text as long as the config type is known.
        if (displayButtonFunction == null) {
            switch (displayCfgType) {
            case ECHO:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_assign);
            // TIMEX falls through to RFLKT, so an unassigned TIMEX button shows
            // DisplayButtonFunction_RFLKT_assign.
            case TIMEX:
            case RFLKT:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_assign);
            // Reached by a config type not listed above. The literal "ERR" is returned as-is, not
            // read from resources, so it reads the same in every locale.
            default:
                Logger.assert_(displayCfgType);
                return "ERR";
            }
        }
        
        // Two-level lookup: the config type picks the string family, then the function picks the
        // key. For example, ECHO with LAP returns DisplayButtonFunction_ECHO_LAP, and RFLKT with
        // LAP returns DisplayButtonFunction_RFLKT_LAP.
        switch (displayCfgType) {
        case ECHO:
            // Every branch of this inner switch returns, including its default. That is the only
            // thing keeping the ECHO case from falling through into the TIMEX/RFLKT case below, so
            // any new branch here must also return.
            switch (displayButtonFunction) {
            case PAGE_LEFT:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_PAGE_LEFT);
            case PAGE_RIGHT:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_PAGE_RIGHT);
            case LAP:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_LAP);
            case START_STOP_WORKOUT:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_START_STOP_WORKOUT);
            case PLAY_PAUSE_SONG:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_PLAY_PAUSE_SONG);
            case SKIP_SONG:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_SKIP_SONG);
            case TOGGLE_BACKLIGHT:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_TOGGLE_BACKLIGHT);

            // hardware specific options
            case hardwarePageRight:
                // Unlike toIcon, the hardware paging functions get strings of their own and do not
                // share the plain PAGE_RIGHT and PAGE_LEFT labels.
                return resources.getString(R.string.DisplayButtonFunction_ECHO_hardwarePageRight);
            case hardwarePageLeft:
                return resources.getString(R.string.DisplayButtonFunction_ECHO_hardwarePageLeft);
                
            // Reached by a function constant not listed above while the config type is ECHO.
            default:
                // The function, not the config type, is what gets reported here.
                Logger.assert_(displayButtonFunction);
                return "ERR";
            }
        // TIMEX falls through into the RFLKT case, so TIMEX buttons use RFLKT-prefixed keys. For
        // example, TIMEX with SKIP_SONG returns DisplayButtonFunction_RFLKT_SKIP_SONG. The
        // data-type overload further down groups TIMEX with ECHO instead.
        case TIMEX:
        case RFLKT:
            // As with the ECHO branch, every case returns. A branch without a return would fall
            // through to the outer default and yield "ERR".
            switch (displayButtonFunction) {
            case PAGE_LEFT:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_PAGE_LEFT);
            case PAGE_RIGHT:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_PAGE_RIGHT);
            case LAP:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_LAP);
            case START_STOP_WORKOUT:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_START_STOP_WORKOUT);
            case PLAY_PAUSE_SONG:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_PLAY_PAUSE_SONG);
            case SKIP_SONG:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_SKIP_SONG);
            case TOGGLE_BACKLIGHT:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_TOGGLE_BACKLIGHT);
                
            // hardware specific options
            case hardwarePageRight:
                // These are the RFLKT-family counterparts of the ECHO hardware paging strings; the
                // two families are edited independently.
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_hardwarePageRight);
            case hardwarePageLeft:
                return resources.getString(R.string.DisplayButtonFunction_RFLKT_hardwarePageLeft);
                
            // Reached by a function constant not listed above for TIMEX or RFLKT.
            default:
                Logger.assert_(displayButtonFunction);
                return "ERR";
            }
        // Reached only by a config type outside ECHO, TIMEX and RFLKT. This mirrors the default of
        // the null-function switch above, so a new config type has to be added in both places.
        default:
            Logger.assert_(displayCfgType);
            return "ERR";
        }
    }
    
    /**
     * Map the {@link DisplayDataType} to a string resource.
     * 
     * @param value
     * @return resource or a failure string (i.e. ERR)
     */
    public @Nullable static String toString(@NonNull Context context, DisplayDataType value) {
        // Returns labels that do not depend on the config type, using DisplayDataType_ keys with
        // no device prefix. Null input returns null, not "ERR", before the Context is read. A bare
        // null literal as the second argument does not compile, because it matches both this
        // overload and the DisplayTrigger one; callers must pass a typed reference.
        if (value == null) return null;

        // Resources is read once and shared by every case below.
        Resources resources = context.getResources();
        
        // Each constant maps to the string key that carries its own name. For example, HR_LAP_MAX
        // returns DisplayDataType_HR_LAP_MAX. A new constant needs a case here and in both
        // families of the config-aware overload.
        switch (value) {
            case BIKE_CAD_CURRENT:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_CURRENT);
            case BIKE_CAD_LAP_AV:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_LAP_AV);
            case BIKE_CAD_LAP_AVMAX:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_LAP_AVMAX);
            case BIKE_CAD_LAP_MAX:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_LAP_MAX);
            case BIKE_CAD_PREVLAP_AV:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_PREVLAP_AV);
            case BIKE_CAD_PREVLAP_AVMAX:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_PREVLAP_AVMAX);
            case BIKE_CAD_PREVLAP_MAX:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_PREVLAP_MAX);
            case BIKE_CAD_WORKOUT_AV:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_WORKOUT_AV);
            case BIKE_CAD_WORKOUT_AVMAX:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_WORKOUT_AVMAX);
            case BIKE_CAD_WORKOUT_MAX:
                return resources.getString(R.string.DisplayDataType_BIKE_CAD_WORKOUT_MAX);
            case BIKE_POWER_CURRENT:
                return resources.getString(R.string.DisplayDataType_BIKE_POWER_CURRENT);
            case CALORIES:
                return resources.getString(R.string.DisplayDataType_CALORIES);
            case CALORIES_PER_HR:
                return resources.getString(R.string.DisplayDataType_CALORIES_PER_HR);
            case CLIMB:
                return resources.getString(R.string.DisplayDataType_CLIMB);
            case DISTANCE_LAP:
                return resources.getString(R.string.DisplayDataType_DISTANCE_LAP);
            case DISTANCE_PREVLAP:
                return resources.getString(R.string.DisplayDataType_DISTANCE_PREVLAP);
            case DISTANCE_WORKOUT:
                return resources.getString(R.string.DisplayDataType_DISTANCE_WORKOUT);
            case ELEVATION:
                return resources.getString(R.string.DisplayDataType_ELEVATION);
            case GCT:
                return resources.getString(R.string.DisplayDataType_GCT);
            case GRADE:
                return resources.getString(R.string.DisplayDataType_GRADE);
            case HR_CURRENT:
                return resources.getString(R.string.DisplayDataType_HR_CURRENT);
            case HR_LAP_AV:
                return resources.getString(R.string.DisplayDataType_HR_LAP_AV);
            case HR_LAP_AVMAX:
                return resources.getString(R.string.DisplayDataType_HR_LAP_AVMAX);
            case HR_LAP_MAX:
                return resources.getString(R.string.DisplayDataType_HR_LAP_MAX);
            case HR_PREVLAP_AV:
                return resources.getString(R.string.DisplayDataType_HR_PREVLAP_AV);
            case HR_PREVLAP_AVMAX:
                return resources.getString(R.string.DisplayDataType_HR_PREVLAP_AVMAX);
            case HR_PREVLAP_MAX:
                return resources.getString(R.string.DisplayDataType_HR_PREVLAP_MAX);
            case HR_WORKOUT_AV:
                return resources.getString(R.string.DisplayDataType_HR_WORKOUT_AV);
            case HR_WORKOUT_AVMAX:
                return resources.getString(R.string.DisplayDataType_HR_WORKOUT_AVMAX);
            case HR_WORKOUT_MAX:
                return resources.getString(R.string.DisplayDataType_HR_WORKOUT_MAX);
            case LAP_NUMBER:
                return resources.getString(R.string.DisplayDataType_LAP_NUMBER);
            case PLAIN_TEXT:
                return resources.getString(R.string.DisplayDataType_PLAIN_TEXT);
            case SMOOTHNESS:
                return resources.getString(R.string.DisplayDataType_SMOOTHNESS);
            case SPEED_CURRENT:
                return resources.getString(R.string.DisplayDataType_SPEED_CURRENT);
            case SPEED_LAP_AV:
                return resources.getString(R.string.DisplayDataType_SPEED_LAP_AV);
            case SPEED_LAP_AVMAX:
                return resources.getString(R.string.DisplayDataType_SPEED_LAP_AVMAX);
            case SPEED_LAP_MAX:
                return resources.getString(R.string.DisplayDataType_SPEED_LAP_MAX);
            case SPEED_PREVLAP_AV:
                return resources.getString(R.string.DisplayDataType_SPEED_PREVLAP_AV);
            case SPEED_PREVLAP_AVMAX:
                return resources.getString(R.string.DisplayDataType_SPEED_PREVLAP_AVMAX);
            case SPEED_PREVLAP_MAX:
                return resources.getString(R.string.DisplayDataType_SPEED_PREVLAP_MAX);
            case SPEED_WORKOUT_AV:
                return resources.getString(R.string.DisplayDataType_SPEED_WORKOUT_AV);
            case SPEED_WORKOUT_AVMAX:
                return resources.getString(R.string.DisplayDataType_SPEED_WORKOUT_AVMAX);
            case SPEED_WORKOUT_MAX:
                return resources.getString(R.string.DisplayDataType_SPEED_WORKOUT_MAX);
            case TEMPERATURE:
                return resources.getString(R.string.DisplayDataType_TEMPERATURE);
            case TEMPLATE:
                return resources.getString(R.string.DisplayDataType_TEMPLATE);
            case TIME_CURRENT_12H:
                return resources.getString(R.string.DisplayDataType_TIME_CURRENT_12H);
            case TIME_CURRENT_12H_NOAMPM:
                return resources.getString(R.string.DisplayDataType_TIME_CURRENT_12H_NOAMPM);
            case TIME_CURRENT_24H:
                return resources.getString(R.string.DisplayDataType_TIME_CURRENT_24H);
            case TIME_CURRENT_HHMMSS:
                return resources.getString(R.string.DisplayDataType_TIME_CURRENT_HHMMSS);
            case TIME_CURRENT_SYS:
                return resources.getString(R.string.DisplayDataType_TIME_CURRENT_SYS);
            case TIME_LAP:
                return resources.getString(R.string.DisplayDataType_TIME_LAP);
            case TIME_PREVLAP:
                return resources.getString(R.string.DisplayDataType_TIME_PREVLAP);
            case TIME_WORKOUT:
                return resources.getString(R.string.DisplayDataType_TIME_WORKOUT);
            case VERTOSC:
                return resources.getString(R.string.DisplayDataType_VERTOSC);
            case WORKOUT_STATE:
                return resources.getString(R.string.DisplayDataType_WORKOUT_STATE);
            // Here ANCS_NOTIF_COUNT and PREVLAP_NUMBER each have a key of their own. The
            // config-aware overload below maps them differently per family, so its labels for
            // these two may differ from the ones returned here.
            case ANCS_NOTIF_COUNT:
                return resources.getString(R.string.DisplayDataType_ANCS_NOTIF_COUNT);
            case PREVLAP_NUMBER:
                return resources.getString(R.string.DisplayDataType_PREVLAP_NUMBER);
            // Reached by any DisplayDataType constant not listed above. The constant is reported
            // and the unlocalized "ERR" is returned.
            default:
                Logger.assert_(value);
                return "ERR";
        }
    }

    /**
     * Map the {@link DisplayDataType} to a string resource.
     * 
     * @param value
     * @return resource or a failure string (i.e. ERR)
     */
    public @Nullable static String toString(@NonNull Context context, DisplayDataType value, DisplayCfgType displayCfgType) {
        // Either argument being null gives null. Unlike the button-function overload, a null value
        // has no assign-style fallback; it is treated like a missing config type.
        if (value == null || displayCfgType == null) return null;
        
        // Read only after both null checks pass.
        Resources resources = context.getResources();
        
        // The config type picks the key family first. Here TIMEX shares ECHO's keys, the opposite
        // of the button-function overload, where TIMEX shares RFLKT's. For example, TIMEX with
        // HR_CURRENT returns DisplayDataType_ECHO_HR_CURRENT, but a TIMEX button with LAP returns
        // DisplayButtonFunction_RFLKT_LAP.
        switch (displayCfgType) {
            case ECHO:
            case TIMEX:
                // Every case in this inner switch returns, including its default, so control never
                // falls from ECHO/TIMEX into the RFLKT case. Keep it that way when adding
                // constants.
                switch (value) {
                    // Apart from the two special cases at the end, each case returns the
                    // ECHO_-prefixed key of the same name.
                    case BIKE_CAD_CURRENT:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_CURRENT);
                    case BIKE_CAD_LAP_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_LAP_AV);
                    case BIKE_CAD_LAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_LAP_AVMAX);
                    case BIKE_CAD_LAP_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_LAP_MAX);
                    case BIKE_CAD_PREVLAP_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_PREVLAP_AV);
                    case BIKE_CAD_PREVLAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_PREVLAP_AVMAX);
                    case BIKE_CAD_PREVLAP_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_PREVLAP_MAX);
                    case BIKE_CAD_WORKOUT_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_WORKOUT_AV);
                    case BIKE_CAD_WORKOUT_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_WORKOUT_AVMAX);
                    case BIKE_CAD_WORKOUT_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_CAD_WORKOUT_MAX);
                    case BIKE_POWER_CURRENT:
                        return resources.getString(R.string.DisplayDataType_ECHO_BIKE_POWER_CURRENT);
                    case CALORIES:
                        return resources.getString(R.string.DisplayDataType_ECHO_CALORIES);
                    case CALORIES_PER_HR:
                        return resources.getString(R.string.DisplayDataType_ECHO_CALORIES_PER_HR);
                    case CLIMB:
                        return resources.getString(R.string.DisplayDataType_ECHO_CLIMB);
                    case DISTANCE_LAP:
                        return resources.getString(R.string.DisplayDataType_ECHO_DISTANCE_LAP);
                    case DISTANCE_PREVLAP:
                        return resources.getString(R.string.DisplayDataType_ECHO_DISTANCE_PREVLAP);
                    case DISTANCE_WORKOUT:
                        return resources.getString(R.string.DisplayDataType_ECHO_DISTANCE_WORKOUT);
                    case ELEVATION:
                        return resources.getString(R.string.DisplayDataType_ECHO_ELEVATION);
                    case GCT:
                        return resources.getString(R.string.DisplayDataType_ECHO_GCT);
                    case GRADE:
                        return resources.getString(R.string.DisplayDataType_ECHO_GRADE);
                    case HR_CURRENT:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_CURRENT);
                    case HR_LAP_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_LAP_AV);
                    case HR_LAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_LAP_AVMAX);
                    case HR_LAP_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_LAP_MAX);
                    case HR_PREVLAP_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_PREVLAP_AV);
                    case HR_PREVLAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_PREVLAP_AVMAX);
                    case HR_PREVLAP_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_PREVLAP_MAX);
                    case HR_WORKOUT_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_WORKOUT_AV);
                    case HR_WORKOUT_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_WORKOUT_AVMAX);
                    case HR_WORKOUT_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_HR_WORKOUT_MAX);
                    case LAP_NUMBER:
                        return resources.getString(R.string.DisplayDataType_ECHO_LAP_NUMBER);
                    case PLAIN_TEXT:
                        return resources.getString(R.string.DisplayDataType_ECHO_PLAIN_TEXT);
                    case SMOOTHNESS:
                        return resources.getString(R.string.DisplayDataType_ECHO_SMOOTHNESS);
                    case SPEED_CURRENT:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_CURRENT);
                    case SPEED_LAP_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_LAP_AV);
                    case SPEED_LAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_LAP_AVMAX);
                    case SPEED_LAP_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_LAP_MAX);
                    case SPEED_PREVLAP_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_PREVLAP_AV);
                    case SPEED_PREVLAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_PREVLAP_AVMAX);
                    case SPEED_PREVLAP_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_PREVLAP_MAX);
                    case SPEED_WORKOUT_AV:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_WORKOUT_AV);
                    case SPEED_WORKOUT_AVMAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_WORKOUT_AVMAX);
                    case SPEED_WORKOUT_MAX:
                        return resources.getString(R.string.DisplayDataType_ECHO_SPEED_WORKOUT_MAX);
                    case TEMPERATURE:
                        return resources.getString(R.string.DisplayDataType_ECHO_TEMPERATURE);
                    case TEMPLATE:
                        return resources.getString(R.string.DisplayDataType_ECHO_TEMPLATE);
                    case TIME_CURRENT_12H:
                        return resources.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_12H);
                    case TIME_CURRENT_12H_NOAMPM:
                        return resources.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_12H_NOAMPM);
                    case TIME_CURRENT_24H:
                        return resources.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_24H);
                    case TIME_CURRENT_HHMMSS:
                        return resources.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_HHMMSS);
                    case TIME_CURRENT_SYS:
                        return resources.getString(R.string.DisplayDataType_ECHO_TIME_CURRENT_SYS);
                    case TIME_LAP:
                        return resources.getString(R.string.DisplayDataType_ECHO_TIME_LAP);
                    case TIME_PREVLAP:
                        return resources.getString(R.string.DisplayDataType_ECHO_TIME_PREVLAP);
                    case TIME_WORKOUT:
                        return resources.getString(R.string.DisplayDataType_ECHO_TIME_WORKOUT);
                    case VERTOSC:
                        return resources.getString(R.string.DisplayDataType_ECHO_VERTOSC);
                    case WORKOUT_STATE:
                        return resources.getString(R.string.DisplayDataType_ECHO_WORKOUT_STATE);
                    // In this family ANCS_NOTIF_COUNT has no key of its own and reuses
                    // DisplayDataType_ECHO_PLAIN_TEXT. On ECHO and TIMEX it therefore shows the
                    // same label as PLAIN_TEXT.
                    case ANCS_NOTIF_COUNT:
                        return resources.getString(R.string.DisplayDataType_ECHO_PLAIN_TEXT);
                    // PREVLAP_NUMBER also reuses DisplayDataType_ECHO_PLAIN_TEXT, so on ECHO and
                    // TIMEX three constants share one label: PLAIN_TEXT, ANCS_NOTIF_COUNT and
                    // PREVLAP_NUMBER.
                    case PREVLAP_NUMBER:
                        return resources.getString(R.string.DisplayDataType_ECHO_PLAIN_TEXT);
                    // Reached by any data type not listed above while the config type is ECHO or
                    // TIMEX.
                    default:
                        Logger.assert_(value);
                        return "ERR";
                }
            // Only RFLKT reaches this family; TIMEX was handled with ECHO above.
            case RFLKT:
                // Mirrors the ECHO list case by case with RFLKT_ keys. Both lists must be kept in
                // step when a DisplayDataType constant is added, or the new constant will reach
                // one family's default and yield "ERR".
                switch (value) {
                    case BIKE_CAD_CURRENT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_CURRENT);
                    case BIKE_CAD_LAP_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_LAP_AV);
                    case BIKE_CAD_LAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_LAP_AVMAX);
                    case BIKE_CAD_LAP_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_LAP_MAX);
                    case BIKE_CAD_PREVLAP_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_PREVLAP_AV);
                    case BIKE_CAD_PREVLAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_PREVLAP_AVMAX);
                    case BIKE_CAD_PREVLAP_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_PREVLAP_MAX);
                    case BIKE_CAD_WORKOUT_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_WORKOUT_AV);
                    case BIKE_CAD_WORKOUT_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_WORKOUT_AVMAX);
                    case BIKE_CAD_WORKOUT_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_CAD_WORKOUT_MAX);
                    case BIKE_POWER_CURRENT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_BIKE_POWER_CURRENT);
                    case CALORIES:
                        return resources.getString(R.string.DisplayDataType_RFLKT_CALORIES);
                    case CALORIES_PER_HR:
                        return resources.getString(R.string.DisplayDataType_RFLKT_CALORIES_PER_HR);
                    case CLIMB:
                        return resources.getString(R.string.DisplayDataType_RFLKT_CLIMB);
                    case DISTANCE_LAP:
                        return resources.getString(R.string.DisplayDataType_RFLKT_DISTANCE_LAP);
                    case DISTANCE_PREVLAP:
                        return resources.getString(R.string.DisplayDataType_RFLKT_DISTANCE_PREVLAP);
                    case DISTANCE_WORKOUT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_DISTANCE_WORKOUT);
                    case ELEVATION:
                        return resources.getString(R.string.DisplayDataType_RFLKT_ELEVATION);
                    case GCT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_GCT);
                    case GRADE:
                        return resources.getString(R.string.DisplayDataType_RFLKT_GRADE);
                    case HR_CURRENT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_CURRENT);
                    case HR_LAP_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_LAP_AV);
                    case HR_LAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_LAP_AVMAX);
                    case HR_LAP_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_LAP_MAX);
                    case HR_PREVLAP_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_PREVLAP_AV);
                    case HR_PREVLAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_PREVLAP_AVMAX);
                    case HR_PREVLAP_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_PREVLAP_MAX);
                    case HR_WORKOUT_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_WORKOUT_AV);
                    case HR_WORKOUT_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_WORKOUT_AVMAX);
                    case HR_WORKOUT_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_HR_WORKOUT_MAX);
                    case LAP_NUMBER:
                        return resources.getString(R.string.DisplayDataType_RFLKT_LAP_NUMBER);
                    case PLAIN_TEXT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_PLAIN_TEXT);
                    case SMOOTHNESS:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SMOOTHNESS);
                    case SPEED_CURRENT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_CURRENT);
                    case SPEED_LAP_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_LAP_AV);
                    case SPEED_LAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_LAP_AVMAX);
                    case SPEED_LAP_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_LAP_MAX);
                    case SPEED_PREVLAP_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_PREVLAP_AV);
                    case SPEED_PREVLAP_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_PREVLAP_AVMAX);
                    case SPEED_PREVLAP_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_PREVLAP_MAX);
                    case SPEED_WORKOUT_AV:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_WORKOUT_AV);
                    case SPEED_WORKOUT_AVMAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_WORKOUT_AVMAX);
                    case SPEED_WORKOUT_MAX:
                        return resources.getString(R.string.DisplayDataType_RFLKT_SPEED_WORKOUT_MAX);
                    case TEMPERATURE:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TEMPERATURE);
                    case TEMPLATE:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TEMPLATE);
                    case TIME_CURRENT_12H:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_12H);
                    case TIME_CURRENT_12H_NOAMPM:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_12H_NOAMPM);
                    case TIME_CURRENT_24H:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_24H);
                    case TIME_CURRENT_HHMMSS:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_HHMMSS);
                    case TIME_CURRENT_SYS:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TIME_CURRENT_SYS);
                    case TIME_LAP:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TIME_LAP);
                    case TIME_PREVLAP:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TIME_PREVLAP);
                    case TIME_WORKOUT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_TIME_WORKOUT);
                    case VERTOSC:
                        return resources.getString(R.string.DisplayDataType_RFLKT_VERTOSC);
                    case WORKOUT_STATE:
                        return resources.getString(R.string.DisplayDataType_RFLKT_WORKOUT_STATE);
                    // ANCS_NOTIF_COUNT reuses the RFLKT PLAIN_TEXT key here, as it does in the
                    // ECHO family.
                    case ANCS_NOTIF_COUNT:
                        return resources.getString(R.string.DisplayDataType_RFLKT_PLAIN_TEXT);
                    // Unlike the ECHO family, PREVLAP_NUMBER has its own RFLKT key, so it is
                    // labelled differently from PLAIN_TEXT on RFLKT but not on ECHO or TIMEX.
                    case PREVLAP_NUMBER:
                        return resources.getString(R.string.DisplayDataType_RFLKT_PREVLAP_NUMBER);
                    // Reached by any data type not listed above for RFLKT.
                    default:
                        Logger.assert_(value);
                        return "ERR";
                }
            // Reached only by a config type other than ECHO, TIMEX and RFLKT; the config type is
            // what gets reported.
            default:
                Logger.assert_(displayCfgType);
                return "ERR";
        }
    }

    /**
     * Map an icon index to a string resource.
     * 
     * @param value
     * @return resource or a failure string (i.e. ERR)
     */
    public static @NonNull String toString(@NonNull Context context, int value) {
        // An int cannot be null, so there is no null check, and every path returns a String from
        // getString or the literal "ERR", which matches the @NonNull return. Passing a boxed
        // Integer also resolves to this overload, through unboxing.
        Resources resources = context.getResources();
        
        // Accepted indices are the contiguous range 0 to 16, and each is tied to one label only by
        // these literal cases. For example, 9 returns DisplayIcon_PEDAL and 16 returns
        // DisplayIcon_NONE. Renumbering a case changes the label shown for every index that was
        // produced with the old numbering.
        switch (value) {
            case 0:
                return resources.getString(R.string.DisplayIcon_BATTERY);
            case 1:
                return resources.getString(R.string.DisplayIcon_CLOCK);
            case 2:
                return resources.getString(R.string.DisplayIcon_HEART);
            case 3:
                return resources.getString(R.string.DisplayIcon_HILL);
            case 4:
                return resources.getString(R.string.DisplayIcon_LAP);
            case 5:
                return resources.getString(R.string.DisplayIcon_LIGHTNING);
            case 6:
                return resources.getString(R.string.DisplayIcon_MAP_ARROW);
            case 7:
                return resources.getString(R.string.DisplayIcon_MOUNTAIN);
            case 8:
                return resources.getString(R.string.DisplayIcon_MUSIC);
            case 9:
                return resources.getString(R.string.DisplayIcon_PEDAL);
            case 10:
                return resources.getString(R.string.DisplayIcon_QUESTION_MARK);
            case 11:
                return resources.getString(R.string.DisplayIcon_SPEEDO);
            case 12:
                return resources.getString(R.string.DisplayIcon_THERMOSTAT);
            case 13:
                return resources.getString(R.string.DisplayIcon_UP_ARROW);
            case 14:
                return resources.getString(R.string.DisplayIcon_WORKOUT);
            // The resource name is spelled EXCLIMATION; any reference to this key must use that
            // exact spelling.
            case 15:
                return resources.getString(R.string.DisplayIcon_EXCLIMATION);
            // 16 is the highest accepted index.
            case 16:
                return resources.getString(R.string.DisplayIcon_NONE);
            // Any index outside 0 to 16, such as -1 or 17, lands here. The raw int is reported and
            // "ERR" is returned.
            default:
                Logger.assert_(value);
                return "ERR";
        }
    }
    
    /**
     * Map the {@link DisplayTrigger} to a string resource.
     * 
     * @param value
     * @return resource or a failure string (i.e. ERR)
     */
    public @Nullable static String toString(@NonNull Context context, DisplayTrigger value) {
        // Null input returns null before the Context is read, as in the DisplayDataType overload.
        if (value == null) return null;
        
        // Read once after the null check.
        Resources resources = context.getResources();
        
        // Trigger labels come from DisplayTrigger_ keys and do not depend on the config type.
        // Constants that share a name with other enums still get separate strings. For example,
        // WORKOUT_STATE here returns DisplayTrigger_WORKOUT_STATE, not
        // DisplayDataType_WORKOUT_STATE, and LAP returns DisplayTrigger_LAP, not a
        // DisplayButtonFunction label.
        switch (value) {
            case LAP:
                return resources.getString(R.string.DisplayTrigger_LAP);
            case WORKOUT_PAUSE:
                return resources.getString(R.string.DisplayTrigger_WORKOUT_PAUSE);
            case WORKOUT_RESUME:
                return resources.getString(R.string.DisplayTrigger_WORKOUT_RESUME);
            case WORKOUT_START:
                return resources.getString(R.string.DisplayTrigger_WORKOUT_START);
            case WORKOUT_STOP:
                return resources.getString(R.string.DisplayTrigger_WORKOUT_STOP);
            case WORKOUT_STATE:
                return resources.getString(R.string.DisplayTrigger_WORKOUT_STATE);
            // NO_HR_PRESENT and HR_PRESENT have separate keys, so each of the paired states can be
            // worded on its own.
            case NO_HR_PRESENT:
                return resources.getString(R.string.DisplayTrigger_NO_HR_PRESENT);
            case HR_PRESENT:
                return resources.getString(R.string.DisplayTrigger_HR_PRESENT);
            // Reached by any DisplayTrigger constant not listed above. The constant is reported
            // and the unlocalized "ERR" is returned.
            default:
                Logger.assert_(value);
                return "ERR";
        }
    }


}
