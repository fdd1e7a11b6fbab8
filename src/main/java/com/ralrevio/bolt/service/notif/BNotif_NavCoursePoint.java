/*
 * Builds the banner view, buzzer pattern and top LED command for one upcoming course point on a
 * route, and lets one instance be refreshed as the distance to that point shrinks. The constructor
 * styles the view, formats the instruction text and, for the non-next style only, picks a buzzer
 * pattern and runs update to set the LED command and view values. For a new reading, canUpdate
 * decides whether update can reuse this instance or a new one must be built. The buzzer pattern
 * and LED command sit in a lock object shared by the constructor, update and the getters.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.view.BCoursePointView;
import com.ralrevio.support.routes.model.CoursePoint;

class BNotif_NavCoursePoint extends BNotif_AbstractNav {

    @NonNull
    final CoursePoint mCoursePoint;

    /**
     * True for the "next" variant: white view, text from map_route_next, no buzzer pattern, and no
     * LED command until a caller runs update.
     */
    final boolean mIsNextStyle;

    /**
     * Distance given at construction; update never changes it, so canUpdate always compares new
     * readings against this first one.
     */
    final double mDistanceM;

    @NonNull
    final BCoursePointView mView;

    /**
     * Text handed to the view by update: the formatted map_route_next string for the next style,
     * the plain display value otherwise.
     */
    @Nullable
    final String mFormattedInstruction;

    /**
     * Every read and write of the LED command and buzzer pattern in this class happens inside
     * synchronized (ML), so update and the getters never interleave on them.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    private static class MustLock {
        @Nullable
        BLedManager.BLedCmd ledCmd = null;
        @Nullable
        String buzzerPattern = null;
    }

    BNotif_NavCoursePoint(@NonNull Context context, @NonNull CoursePoint coursePoint, double distanceM, boolean isNextStyle) {
        mCoursePoint = coursePoint;
        mIsNextStyle = isNextStyle;
        mDistanceM = distanceM;

        // The view starts with the raw instruction; update later replaces it with
        // mFormattedInstruction.
        mView = new BCoursePointView(context, mCoursePoint.getType(), distanceM, 
                mCoursePoint.getInstruction(), mCoursePoint.getExitName());
        
        if (isNextStyle)
            mView.setWhite();
        else
            mView.setBlack();

        if (isNextStyle) {
            final String instruction;
            {
                String displayValue = mCoursePoint.getDisplayValue(context);

                String formatStr = context.getString(R.string.map_route_next);
                // Long values follow the prefix on the same line (the "~" marker becomes a space);
                // short ones start a new line and have their own line breaks flattened to ", ".
                // For example, a 20-character value gets a space and a 12-character value a
                // newline.
                if (displayValue.length() > 15) {
                    formatStr = formatStr.replace("~", " ");
                } 
                else {
                    formatStr = formatStr.replace("~", "\n");
                    displayValue = displayValue.replace("\n", ", ");
                }

                if (formatStr != null) {
                    // The display value is substituted for the "{1}" placeholder in the resource
                    // string.
                    instruction = formatStr.replace("{1}", displayValue);
                } else {
                    instruction = null;
                }
            }

            mFormattedInstruction = instruction;
        }
        else {
            mFormattedInstruction = mCoursePoint.getDisplayValue(context);
        }

        synchronized (ML) {
            if (isNextStyle) {
                ML.buzzerPattern = null;
            } else {
                // Left turns, right turns and the remaining listed types each have a near and a
                // far pattern; any type not listed leaves buzzerPattern null.
                switch (mCoursePoint.getType()) {
                    case LEFT:
                    case SLIGHT_LEFT:
                    case SHARP_LEFT:
                        // Only distances strictly below 10.0 m take the longer string; exactly
                        // 10.0 m gets the shorter one.
                        if (distanceM < 10.0)
                            ML.buzzerPattern = "B#2794 S#70 B#0 S#80 B#1046 S#50 B#0 S#20 B#1046 S#50 B#0 S#500 B#2794 S#70 B#0 S#80 B#1046 S#50 B#0 S#20 B#1046 S#50 B#0";
                        else
                            ML.buzzerPattern = "B#2794 S#70 B#0 S#80 B#1046 S#50 B#0 S#20 B#1046 S#50 B#0";
                        break;
                    case RIGHT:
                    case SLIGHT_RIGHT:
                    case SHARP_RIGHT:
                        if (distanceM < 10.0)
                            ML.buzzerPattern = "B#1046 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0 S#500 B#1046 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0";
                        else
                            ML.buzzerPattern = "B#1046 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0";
                        break;
                    case OTHER:
                    case CONTINUE:
                    case U_TURN:
                    case DEPART:
                    case ARRIVE:
                    case ROUNDABOUT:
                    case ROUNDABOUT_RIGHT:
                    case ROUNDABOUT_LEFT:
                    case WAY_POINT:
                    case WARNING:
                    case FOOD:
                    case WATER:
                    case VALLY:
                    case SUMMIT:
                    case SPINT:
                    case FIRST_AID:
                    case CLIMB_HORS_CAT:
                    case CLIMB_1ST_CAT:
                    case CLIMB_2ND_CAT:
                    case CLIMB_3RD_CAT:
                    case CLIMB_4TH_CAT:
                        if (distanceM < 10.0)
                            ML.buzzerPattern = "B#2794 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0 S#500 B#2794 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0";
                        else
                            ML.buzzerPattern = "B#2794 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0";
                        break;
                }

                // Sets the first LED command and view text. This runs inside synchronized (ML) and
                // update locks ML again, which works because Java monitors are reentrant.
                update(distanceM);
            }
        }
    }

    @Override
    public String toString() {
        return "[BNotif_NavTurn] " + mCoursePoint.getType() + mCoursePoint.getInstruction();
    }

    @Override
    @Nullable
    public View getBannerView() {
        return mView;
    }

    /**
     * Returns true only when type, style, instruction and exit name all match and the distance has
     * not dropped from above 10 m to 10 m or less. Example: built at 40 m, a new reading of 8 m
     * gives false, so a fresh instance is built and its constructor picks the under-10 m buzzer
     * pattern. Built at 8 m, the distance check never refuses.
     */
    boolean canUpdate(@NonNull CoursePoint coursePoint, double distanceM, boolean isNextStyle) {
        if (mCoursePoint.getType() != coursePoint.getType())
            return false;

        if (isNextStyle != mIsNextStyle)
            return false;

        if (mDistanceM > 10.0) {
            if (distanceM <= 10.0)
                return false;
        }

        // Null-aware equality: both null counts as a match, one null does not; the exit name below
        // is compared the same way.
        if (mCoursePoint.getInstruction() == null) {
            if (coursePoint.getInstruction() != null)
                return false;
        } 
        else if (!mCoursePoint.getInstruction().equals(coursePoint.getInstruction())) {
            return false;
        }
        
        if (mCoursePoint.getExitName() == null) {
            if (coursePoint.getExitName() != null)
                return false;
        } 
        else if (!mCoursePoint.getExitName().equals(coursePoint.getExitName())) {
            return false;
        }

        return true;
    }

    @Override
    @Nullable
    String getBuzzerPattern() {
        synchronized (ML) {
            return ML.buzzerPattern;
        }
    }

    @Override
    @Nullable
    BLedManager.BLedCmd getLedCmd() {
        // The config check runs before the lock. Turning top LED navigation off hides the stored
        // command without clearing it.
        if (!BACfgManager.get().isTopLedNav())
            return null;

        synchronized (ML) {
            return ML.ledCmd;
        }
    }

    @Override
    long getLifeTimeMs() {
        // No finite lifetime is returned, so time alone does not end this notification.
        return Long.MAX_VALUE;
    }

    /**
     * Recomputes the LED command from the new distance, then refreshes the view with that
     * distance.
     */
    void update(double distanceM) {
        synchronized (ML) {
            final int urgency = urgencyFromDistance(distanceM);

            if (urgency > 0) {
                // Only RIGHT/SHARP_RIGHT, LEFT/SHARP_LEFT, CONTINUE and U_TURN get their own
                // pattern. Slight turns, roundabouts and every other type fall to the generic
                // pattern.
                switch (mCoursePoint.getType()) {
                    case RIGHT:
                    case SHARP_RIGHT:
                        ML.ledCmd = BLedPatternFactory.TURN_RIGHT(urgency);
                        break;
                    case LEFT:
                    case SHARP_LEFT:
                        ML.ledCmd = BLedPatternFactory.TURN_LEFT(urgency);
                        break;
                    case CONTINUE:
                        ML.ledCmd = BLedPatternFactory.TURN_STRAIGHT(urgency);
                        break;
                    case U_TURN:
                        ML.ledCmd = BLedPatternFactory.TURN_AROUND(urgency);
                        break;
                    default:
                        ML.ledCmd = BLedPatternFactory.TURN_GENERIC(urgency);
                        break;
                }
            }
            else {
                // Beyond 250 m urgency is 0 and any earlier LED command is cleared.
                ML.ledCmd = null;
            }
        }

        // Runs outside the lock because it touches only the view and final fields.
        mView.updateValues(mCoursePoint.getType(), distanceM, mFormattedInstruction, mCoursePoint.getExitName());
    }

    /**
     * @param distanceM pending turn distance in meters
     * @return the urgency value for the turn LED pattern, or 0 when the turn is too far away
     */
    static int urgencyFromDistance(double distanceM) {
        // Lower distances give smaller values. For example, 30 m returns 500, 249.9 m returns
        // 5000, and 250 m or more returns 0.
        if (distanceM < 10.0)
            return 50;
        if (distanceM < 50.0)
            return 500;
        if (distanceM < 100.0)
            return 1000;
        if (distanceM < 250.0)
            return 5000;
        return 0;
    }
}
