/*
 * Models one cue along a route, such as a turn, roundabout, climb or feed point. Each cue holds a
 * location, a distance along the route and optional instruction, street and exit texts. The nested
 * Type enum gives each kind a stable integer code, found through a table built when the enum
 * loads, and a localized name from string resources. getDisplayValue joins the stored texts with
 * the type name and, for roundabouts, a resource template into the string shown to the user.
 * getTypeFromGpxString maps textual point types onto Type, ignoring case.
 */
package com.ralrevio.support.routes.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

public class CoursePoint {

    @SuppressWarnings("unused")
    @NonNull
    private static final Logger L = new Logger("CoursePoint");

    /**
     * Each constant carries an explicit code instead of relying on its ordinal, so declaration
     * order is free: CONTINUE is declared second but has code 12. Codes 0 through 26 are each used
     * once, and a new constant needs a code not yet taken.
     */
    public enum Type {
        OTHER(0),
        CONTINUE(12),
        SLIGHT_RIGHT(1),
        RIGHT(2),
        SHARP_RIGHT(3),
        U_TURN(4),
        SLIGHT_LEFT(5),
        LEFT(6),
        SHARP_LEFT(7),
        DEPART(9),
        ARRIVE(10),
        ROUNDABOUT(11),
        WAY_POINT(8),
        WARNING(13),
        SUMMIT(14),
        VALLY(15),
        WATER(16),
        FOOD(17),
        FIRST_AID(18),
        CLIMB_4TH_CAT(19),
        CLIMB_3RD_CAT(20),
        CLIMB_2ND_CAT(21),
        CLIMB_1ST_CAT(22),
        CLIMB_HORS_CAT(23),
        SPINT(24),
        ROUNDABOUT_RIGHT(25),
        ROUNDABOUT_LEFT(26),
        ;

        /**
         * Cached result of values(). It is declared before CODE_LOOKUP and the static block, so it
         * is already filled when the block below walks it.
         */
        @NonNull
        public final static Type[] VALUES = values();

        @NonNull
        private static SparseArray<Type> CODE_LOOKUP = new SparseArray<>();

        static {
            // Builds the code-to-constant table once, when the enum class initializes. A repeated
            // code throws AssertionError here, which makes initialization of Type fail. A
            // duplicate therefore shows up at first use of the enum instead of silently replacing
            // the earlier constant in the table.
            for (Type vt : VALUES) {
                if (CODE_LOOKUP.indexOfKey(vt.code) >= 0)
                    throw new AssertionError("Non unique code " + vt.code);

                CODE_LOOKUP.put(vt.code, vt);
            }
        }

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the constant whose getCode equals code, or null when no constant has that code,
         * for example 27 or -1, so callers must handle null.
         */
        @Nullable
        public static Type fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        @NonNull
        public String getName(@NonNull Context context) {
            return context.getString(getNameId());
        }

        /**
         * True for the plain, left and right roundabout kinds. All three share one name string,
         * and only their display templates differ in getDisplayValue.
         */
        public boolean isRoundabout() {
            return this == ROUNDABOUT || this == ROUNDABOUT_LEFT || this == ROUNDABOUT_RIGHT;
        }

        /**
         * Maps each constant to its string resource id. Every current constant has a case, so the
         * code after the switch runs only for a constant added without one. It then passes the
         * constant to Logger.assert_ and falls back to the OTHER string.
         */
        public int getNameId() {
            switch (this) {
                case OTHER:
                    return R.string.route_course_other;

                case WAY_POINT:
                    return R.string.route_course_way_point;

                case DEPART:
                    return R.string.route_course_depart;
                case ARRIVE:
                    return R.string.route_course_arrive;
                case CONTINUE:
                    return R.string.route_course_continue;

                case RIGHT:
                    return R.string.route_course_right;
                case LEFT:
                    return R.string.route_course_left;

                case SLIGHT_RIGHT:
                    return R.string.route_course_slight_right;
                case SLIGHT_LEFT:
                    return R.string.route_course_slight_left;

                case SHARP_RIGHT:
                    return R.string.route_course_sharp_right;
                case SHARP_LEFT:
                    return R.string.route_course_sharp_left;

                case U_TURN:
                    return R.string.route_course_u_turn;

                case ROUNDABOUT:
                case ROUNDABOUT_LEFT:
                case ROUNDABOUT_RIGHT:
                    return R.string.route_course_roundabout;

                case WARNING:
                    return R.string.route_course_warning;
                case SUMMIT:
                    return R.string.route_course_summit;

                case VALLY:
                    return R.string.route_course_vally;
                case WATER:
                    return R.string.route_course_water;

                case FOOD:
                    return R.string.route_course_food;
                case FIRST_AID:
                    return R.string.route_course_first_aid;

                case CLIMB_4TH_CAT:
                    return R.string.route_course_climb_4th_cat;
                case CLIMB_3RD_CAT:
                    return R.string.route_course_climb_3rd_cat;
                case CLIMB_2ND_CAT:
                    return R.string.route_course_climb_2nd_cat;
                case CLIMB_1ST_CAT:
                    return R.string.route_course_climb_1st_cat;
                case CLIMB_HORS_CAT:
                    return R.string.route_course_climb_hors_cat;

                case SPINT:
                    return R.string.route_course_spint;
            }

            Logger.assert_(this);
            return R.string.route_course_other;
        }
    }

    @Nullable
    private final String mInstruction;

    @NonNull
    private final Type mType;

    /**
     * Location and distance are the only mutable fields, changed through setLocation and
     * setDistanceM. The type and the three texts are fixed at construction.
     */
    @NonNull
    private GeoLocation mLocation;

    /**
     * Distance along the route in metres. FitCourse writes this value as the FIT course point
     * distance.
     */
    private double mDistanceM;

    @Nullable
    private final String mStreetName;

    @Nullable
    private final String mExitName;

    public CoursePoint(@NonNull Type type,
                       @NonNull GeoLocation location,
                       double distanceM,
                       @Nullable String instruction,
                       @Nullable String streetName,
                       @Nullable String exit
    ) {
        mInstruction = instruction;
        mType = type;
        mLocation = location;
        mDistanceM = distanceM;
        mStreetName = streetName;
        mExitName = exit;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    @NonNull
    public GeoLocation getLocation() {
        return mLocation;
    }

    public double getDistanceM() {
        return mDistanceM;
    }

    public void setDistanceM(double distanceM) {
        mDistanceM = distanceM;
    }

    public void setLocation(@NonNull GeoLocation location) {
        mLocation = location;
    }

    @Nullable
    public String getInstruction() {
        return mInstruction;
    }

    /**
     * The base text is the instruction, else the street name, else the localized type name. A
     * roundabout-type point may then get a resource template. In it "{1}" is replaced by the base
     * text, "{2}" by the exit name and "~" by a line break. Any other point returns the base text
     * as is.
     */
    @NonNull
    public String getDisplayValue(@NonNull Context context) {
        String instruction = mInstruction != null ? mInstruction : mStreetName;
        if (instruction == null) {
            instruction = mType.getName(context);

            if (instruction == null)
                instruction = "" + mType;
        }

        String template = null;

        // Exit templates apply only to plain ROUNDABOUT with an exit name. "1", "2" and "3" each
        // select their own template, and any other integer such as "5" or "0" selects the generic
        // one. Text that does not parse, such as "A", falls back to route_roundabout_text. A
        // ROUNDABOUT without an exit name gets no template.
        if (mType == Type.ROUNDABOUT && mExitName != null) {
            try {
                int exit = Integer.parseInt(mExitName);

                if (exit == 1)
                    template = context.getString(R.string.route_roundabout_1);
                else if (exit == 2)
                    template = context.getString(R.string.route_roundabout_2);
                else if (exit == 3)
                    template = context.getString(R.string.route_roundabout_3);
                else
                    template = context.getString(R.string.route_roundabout_more);
            } catch (NumberFormatException ignored) {
                template = context.getString(R.string.route_roundabout_text);
            }
        } else if (mType == Type.ROUNDABOUT_RIGHT) {
            template = context.getString(R.string.route_roundabout_right);
        } else if (mType == Type.ROUNDABOUT_LEFT) {
            template = context.getString(R.string.route_roundabout_left);
        }

        if (template != null) {
            String lineBreak = "\n";

            // Long instructions stay on one line
            if (instruction.length() > 15)
                lineBreak = " ";

            // A base text of "Main St" has 7 characters, so each "~" becomes a newline, while one
            // of 16 or more characters gets a space. "~" is replaced before "{1}" and "{2}" are
            // filled in, so a "~" inside the instruction or exit name stays as it is.
            template = template.replace("~", lineBreak);
            template = template.replace("{1}", instruction);
            // With no exit name, any "{2}" stays in the result as literal text.
            if (mExitName != null)
                template = template.replace("{2}", mExitName);

            return template;
        } else {
            return instruction;
        }
    }

    @Nullable
    public String getStreetName() {
        return mStreetName;
    }

    @Nullable
    public String getExitName() {
        return mExitName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[CoursePoint : ");
        sb.append(mType);
        sb.append(" '");
        sb.append(mInstruction);
        sb.append("' (");
        sb.append(mStreetName);
        sb.append(",");
        sb.append(mExitName);
        sb.append(")'");
        sb.append(" location=");
        sb.append(mLocation);
        sb.append(" distance=");
        sb.append(mDistanceM);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Matches the text against a fixed set of names, ignoring case, so "SUMMIT" and "summit" both
     * give SUMMIT. Multi-word names such as "First Aid" or "4th Category" must match with their
     * single space. "Generic" gives OTHER, and so does any unknown text after a warning log, so
     * the result is never null. Only left, right and straight turns have a text here, and
     * roundabouts have none.
     */
    @NonNull
    public static Type getTypeFromGpxString(@NonNull String typeString) {

        if (typeString.equalsIgnoreCase("Generic"))
            return CoursePoint.Type.OTHER;

        if (typeString.equalsIgnoreCase("Summit"))
            return CoursePoint.Type.SUMMIT;

        if (typeString.equalsIgnoreCase("Valley"))
            return CoursePoint.Type.VALLY;

        if (typeString.equalsIgnoreCase("Water"))
            return CoursePoint.Type.WATER;

        if (typeString.equalsIgnoreCase("Food"))
            return CoursePoint.Type.FOOD;

        if (typeString.equalsIgnoreCase("Danger"))
            return CoursePoint.Type.WARNING;

        if (typeString.equalsIgnoreCase("Left"))
            return CoursePoint.Type.LEFT;

        if (typeString.equalsIgnoreCase("Right"))
            return CoursePoint.Type.RIGHT;

        if (typeString.equalsIgnoreCase("Straight"))
            return CoursePoint.Type.CONTINUE;

        if (typeString.equalsIgnoreCase("First Aid"))
            return CoursePoint.Type.FIRST_AID;

        if (typeString.equalsIgnoreCase("4th Category"))
            return CoursePoint.Type.CLIMB_4TH_CAT;
        if (typeString.equalsIgnoreCase("3rd Category"))
            return CoursePoint.Type.CLIMB_3RD_CAT;
        if (typeString.equalsIgnoreCase("2nd Category"))
            return CoursePoint.Type.CLIMB_2ND_CAT;
        if (typeString.equalsIgnoreCase("1st Category"))
            return CoursePoint.Type.CLIMB_1ST_CAT;
        if (typeString.equalsIgnoreCase("Hors Category"))
            return CoursePoint.Type.CLIMB_HORS_CAT;

        if (typeString.equalsIgnoreCase("Sprint"))
            return CoursePoint.Type.SPINT;

        L.w("typeFromString unknown type", typeString);
        return CoursePoint.Type.OTHER;
    }
}
