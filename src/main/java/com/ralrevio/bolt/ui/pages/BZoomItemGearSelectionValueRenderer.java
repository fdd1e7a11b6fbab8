/*
 * Shows the current gear selection as text in the title/value/units layout, choosing the format
 * from the definition type. refreshData fetches the instant front and rear gear index and count
 * values from StdApp, formats them with the two toString helpers, and passes the text to
 * setValueText, with the short name as the title. Indices are shown one-based. A value that is not
 * known shows "--" when it has a source and "n/a" when it does not.
 */
package com.ralrevio.bolt.ui.pages;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * GEAR_SELECTION_NUMBER
 * GEAR_SELECTION_NUMBER_WITH_TOTAL
 * GEAR_SELECTION_NUMBER_FRONT
 * GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL
 * GEAR_SELECTION_NUMBER_REAR
 * GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL
 * GEAR_SELECTION_RATIO_NUMBER_OF_TEETH
 */
class BZoomItemGearSelectionValueRenderer extends BZoomItemTitleValueUnitsRenderer {

    // Gear
    private static final CruxDefn GEAR_INDEX_FRONT = CruxDefn.instant(CruxDataType.GEAR_INDEX_FRONT);
    private static final CruxDefn GEAR_INDEX_REAR = CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR);
    private static final CruxDefn GEAR_COUNT_FRONT = CruxDefn.instant(CruxDataType.GEAR_COUNT_FRONT);
    private static final CruxDefn GEAR_COUNT_REAR = CruxDefn.instant(CruxDataType.GEAR_COUNT_REAR);

    BZoomItemGearSelectionValueRenderer(@NonNull Parent parent) {
        super(parent);
    }

    @NonNull
    private String toString(@NonNull StdValue values) {
        // A zero-based index of 4 is shown as "5".
        if (values.isKnown()) {
            return "" + (values.getValue().intValue() + 1);
        } else if (values.isSourced()) {
            return "--";
        } else {
            return "n/a";
        }
    }

    @NonNull
    private String toString(@NonNull StdValue values, @NonNull StdValue totals) {
        // The count is printed as is, not shifted: front index 1 with count 2 gives "2/2". An
        // unknown count gives "2/?". The total is only consulted when the index is known.
        if (values.isKnown()) {
            String value = "" + (values.getValue().intValue() + 1);
            String total = "?";
            if (totals.isKnown()) {
                total = "" + totals.getValue().intValue();
            }
            return value + "/" + total;
        } else if (values.isSourced()) {
            return "--";
        } else {
            return "n/a";
        }
    }

    @Override
    public void refreshData(@NonNull CruxDefnType cruxDefnType, @NonNull String shortName) {
        mTitlePaint.setText(shortName);

        getParent();

        final StdValue gearIndexFront_av = StdApp.getValue(GEAR_INDEX_FRONT);
        final StdValue gearCountFront_av = StdApp.getValue(GEAR_COUNT_FRONT);
        final StdValue.Known gearCountFront_kv = gearCountFront_av.asKnown(false);

        final StdValue gearIndexRear_av = StdApp.getValue(GEAR_INDEX_REAR);
        final StdValue gearCountRear_av = StdApp.getValue(GEAR_COUNT_REAR);

        String valueTxt = null;
        switch (cruxDefnType) {
            case GEAR_SELECTION_NUMBER:
                // A front count that is unknown, 0 or 1 means there is no front choice to show, so
                // only the rear gear appears, e.g. "5". Otherwise both are joined, e.g. "2-5".
                if ((gearCountFront_kv == null) || (gearCountFront_kv.getValue().doubleValue() == 0) || (gearCountFront_kv.getValue().doubleValue() == 1)) {
                    valueTxt = toString(gearIndexRear_av);
                } else {
                    valueTxt = toString(gearIndexFront_av) + "-" + toString(gearIndexRear_av);
                }
                break;
            case GEAR_SELECTION_NUMBER_WITH_TOTAL:
                // Front index 1 of 2 and rear index 4 of 11 give "2/2-5/11". This case always
                // includes the front part, even with a single front gear.
                valueTxt = toString(gearIndexFront_av, gearCountFront_av) //
                        + "-" //
                        + toString(gearIndexRear_av, gearCountRear_av);
                break;
            case GEAR_SELECTION_NUMBER_FRONT:
                valueTxt = toString(gearIndexFront_av);
                break;
            case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
                valueTxt = toString(gearIndexFront_av, gearCountFront_av);
                break;
            case GEAR_SELECTION_NUMBER_REAR:
                valueTxt = toString(gearIndexRear_av);
                break;
            case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
                valueTxt = toString(gearIndexRear_av, gearCountRear_av);
                break;
            // No tooth counts are read, so this type always shows "n/a".
            case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                valueTxt = "n/a";
                break;
            default:
                // Reports any type that setDefn should not have routed here, and still shows
                // "n/a".
                Logger.assert_("Unexpected CruxDefnType " + cruxDefnType.name());
                valueTxt = "n/a";
                break;
        }
        setValueText(cruxDefnType, valueTxt);
    }
}
