/*
 * Base type for the cards on a workout details screen, plus the static logic that decides which
 * cards appear and in what order. Each card reads the context and the shared workout data through
 * its Parent on every call, so the cards always reflect what the host holds at that moment.
 * populateCards indexes the existing cards by type and empties the list. It then walks the enabled
 * card configurations in their stored order, checks whether the workout has data for each type,
 * and re-adds either the old card of that type or a new one. Subclasses supply populateView and
 * may override setTooltip.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadResult;
import com.ralrevio.support.share.ShareSiteUploadState;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class StdWorkoutDetailsCard {

    /**
     * Log tag, used only by the summary card's click handler when the workout record cannot be
     * found.
     */
    private static final String TAG = "StdWorkoutDetailsCard";

    /**
     * Host that owns the workout data; every data getter below goes through it at call time
     * instead of caching a copy.
     */
    @NonNull
    private final Parent mParent;

    /**
     * Assigned only in the constructor. It serves as the key by which populateCards matches an
     * existing card to a configured type.
     */
    @NonNull
    private StdWorkoutDetailsCardType mCardType;

    public StdWorkoutDetailsCard(@NonNull Parent parent, @NonNull StdWorkoutDetailsCardType cardType) {
        mParent = parent;
        mCardType = cardType;
    }

    //- Abstract methods ------------------------------------------------------------------------------

    /**
     * Populates the given card view
     *
     * @param view card
     */
    public abstract void populateView(@NonNull View view);

    //- Helper methods --------------------------------------------------------------------------------

    public @NonNull StdWorkoutDetailsCardType getCardType() {
        return mCardType;
    }

    /**
     * Numeric code of the card type, the form used for the item view type.
     */
    public int getCardTypeCode() {
        return getCardType().getCode();
    }

    public @Nullable Context getContext() {
        return mParent.getContext();
    }

    /**
     * Null while the host has no workout data.
     */
    public @Nullable StdWorkoutDetailsData getData() {
        return mParent.getStdWorkoutDetailsData();
    }

    /**
     * The view type is the card type's code, so cards are told apart by type when views are
     * created and bound.
     */
    public int getItemViewType() {
        return getCardTypeCode();
    }

    /**
     * With no data this returns a new empty list, so callers can size or iterate the result
     * without a null check; changes to that list reach nothing.
     */
    public @NonNull List<StdPeriod> getLaps() {
        StdWorkoutDetailsData workoutDetailsData = mParent.getStdWorkoutDetailsData();
        if (workoutDetailsData != null) {
            return workoutDetailsData.getLaps();
        } else {
            return new ArrayList<>();
        }
    }

    public @NonNull Parent getParent() {
        return mParent;
    }

    /**
     * Null when the host has no data; otherwise the whole-workout period from the data.
     */
    public @Nullable StdPeriod getWorkout() {
        StdWorkoutDetailsData workoutDetailsData = mParent.getStdWorkoutDetailsData();
        if (workoutDetailsData == null) {
            return null;
        } else {
            return workoutDetailsData.getWorkout();
        }
    }

    /**
     * Default no-op; cards that react to a selected x position override this.
     */
    public void setTooltip(@Nullable Float selectedX, boolean forceRepaint) {
        // By default, a card doesn't care about any tooltip
    }

    @Override
    public String toString() {
        // Includes the card type so that log output shows which card is involved.
        return "StdWorkoutDetailsCard [" + mCardType + "]";
    }

    /**
     * Populates the list of cards to be displayed for the corresponding data,
     * reusing cards already present in the list where possible
     *
     * @param context    Context
     * @param data       StdWorkoutDetailsData
     * @param parent     Parent
     * @param recycler   Array<StdWorkoutDetailsCard>
     * @param hideUpload boolean
     * @param showMap    boolean
     */
    public static void populateCards(@NonNull Context context,
                                     @NonNull StdWorkoutDetailsData data,
                                     @NonNull Parent parent,
                                     @NonNull Array<StdWorkoutDetailsCard> recycler,
                                     boolean hideUpload,
                                     boolean showMap) {
        // Indexes the current cards by type. If the incoming list held two cards of the same type,
        // the later one overwrites the earlier, and the earlier is not kept.
        Map<StdWorkoutDetailsCardType, StdWorkoutDetailsCard> recyclerMap = new EnumMap<>(StdWorkoutDetailsCardType.class);
        for (StdWorkoutDetailsCard stdWorkoutDetailsCard : recycler) {
            recyclerMap.put(stdWorkoutDetailsCard.getCardType(), stdWorkoutDetailsCard);
        }
        // The list is rebuilt from scratch, so the final order follows the configurations alone;
        // an old card whose type is not re-added here is dropped.
        recycler.clear();

        // Used by the availability checks, the cadence choice and the summary click handler. It is
        // not checked for null in this method.
        final StdPeriod workout = data.getWorkout();

        List<StdPeriod> laps = data.getLaps();

        // The order of this list is the display order, and disabled entries are skipped just
        // below.
        final List<StdWorkoutDetailsCardCfg> cfgs = StdWorkoutDetailsCardOrderFragment.getOrderedCardCfgs(context);

        // The label lets the summary and bar graph cases skip to the next configuration. Because
        // nothing follows the switch inside the loop, continue processCards has the same effect as
        // break here.
        processCards:
        for (StdWorkoutDetailsCardCfg cfg : cfgs) {
            if (!cfg.isEnabled())
                continue;

            StdWorkoutDetailsCardType type = cfg.getCardType();
            // Holds which line graph series the data contains; each line graph case below consults
            // it.
            StdWorkoutDetailsDataLineGraph graphData = data.getGraphData();
            // Card of the same type from the previous pass, or null when one must be created.
            StdWorkoutDetailsCard stdWorkoutDetailsCard = recyclerMap.get(type);

            // A type with no case here adds nothing, even when it is enabled.
            switch (type) {

                //===========================================
                // LINE GRAPHS
                case LINE_GRAPH_SPEED:
                    // Each line graph case follows one pattern: add the card only when the graph
                    // data contains its series, and reuse the old card if there is one.
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.SPEED)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.SPEED);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_TEMPERATURE:
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.TEMPERATURE)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.TEMPERATURE);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_HEARTRATE:
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.HEARTRATE)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.HEARTRATE);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_CADENCE:
                    // Runs use the running cadence series and all other workout types use the bike
                    // series. The choice only reaches a newly created card; a reused card keeps
                    // the graph type it was built with.
                    StdWorkoutDetailsCardLineGraphType graphType = CruxWorkoutType.isRun(workout.getCruxWorkoutType()) ?
                            StdWorkoutDetailsCardLineGraphType.CADENCE_RUN :
                            StdWorkoutDetailsCardLineGraphType.CADENCE_BIKE;
                    if (graphData.contains(graphType)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, graphType);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_POWER:
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.POWER)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.POWER);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_POWER_BIKE_LR_BALANCE:
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.POWER_BIKE_LR_BALANCE)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.POWER_BIKE_LR_BALANCE);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_GEAR:
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.GEAR)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.GEAR);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_VERTICAL_OSCILLATION:
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.VERTICAL_OSCILLATION)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.VERTICAL_OSCILLATION);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_GROUND_CONTACT_TIME:
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.GROUND_CONTACT_TIME)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.GROUND_CONTACT_TIME);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case LINE_GRAPH_RUNNING_SMOOTHNESS:
                    if (graphData.contains(StdWorkoutDetailsCardLineGraphType.RUNNING_SMOOTHNESS)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLineGraph(parent, StdWorkoutDetailsCardLineGraphType.RUNNING_SMOOTHNESS);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                //===========================================
                // MAP
                case MAP:
                    // All three must hold: maps allowed by the caller, a last position recorded,
                    // and an outdoor workout type. For example, an indoor workout that has
                    // coordinates still gets no map card.
                    if (!showMap || !hasLocations(workout) || !CruxWorkoutType.isOutdoor(workout.getCruxWorkoutType()))
                        break;

                    if (stdWorkoutDetailsCard == null) {
                        stdWorkoutDetailsCard = new StdWorkoutDetailsCardMap(parent);
                    }
                    recycler.add(stdWorkoutDetailsCard);
                    break;

                case LAP:
                    // Needs at least two laps; with zero or one lap no lap card is added.
                    if (laps.size() > 1) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardLap(parent, type);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case BURN_BURST:
                    // Uses the same test as the heart rate zone bar graph, so the two cards appear
                    // or are skipped together.
                    if (hasHrTiz(workout)) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardSummary(parent, type);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                //===========================================
                // TIME SUMMARY
                case SUMMARY_TIME:
                    // The time summary has no data condition and is added whenever it is enabled.
                    if (stdWorkoutDetailsCard == null) {
                        stdWorkoutDetailsCard = new StdWorkoutDetailsCardSummary(parent, type);
                    }
                    recycler.add(stdWorkoutDetailsCard);
                    break;

                //===========================================
                // POWER SUMMARY
                case SUMMARY_POWER:
                    // Requires a bike power minimum of at least 0 and a maximum above 0; see
                    // hasRateValues.
                    if (!hasRateValues(workout, CruxDataType.POWER_BIKE)) {
                        continue processCards;
                    }
                    if (stdWorkoutDetailsCard == null) {
                        stdWorkoutDetailsCard = new StdWorkoutDetailsCardSummary(parent, type);
                    }
                    recycler.add(stdWorkoutDetailsCard);
                    break;

                //===========================================
                // STATS SUMMARY
                case SUMMARY:
                    // The click listener is attached only when the card is created. A reused card
                    // keeps the listener from its first creation, and that listener holds the
                    // workout from that call.
                    if (stdWorkoutDetailsCard == null) {
                        stdWorkoutDetailsCard = new StdWorkoutDetailsCardSummary(parent, type);
                        ((StdWorkoutDetailsCardSummary) stdWorkoutDetailsCard).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                // The record is looked up when the user clicks, not when the card
                                // is built, so the rename request works on the record as it is
                                // stored at click time.
                                StdWorkoutId stdWorkoutId = workout.getStdWorkoutId();
                                StdPeriodDao stdPeriodDao = StdPeriodDao.queryWorkout(stdWorkoutId);
                                // If there is no stored record for this id, the click only logs an
                                // error and nothing is renamed.
                                if (stdPeriodDao == null) {
                                    Log.e(TAG, "populateCards no StdPeriodDao " + stdWorkoutId);
                                    return;
                                }
                                StdWorkoutUserRequest.requestWorkoutRename(v.getContext(), stdPeriodDao);
                            }
                        });
                    }
                    recycler.add(stdWorkoutDetailsCard);
                    break;

                //===========================================
                // TIZ HR
                case BAR_GRAPH_TIZ_HR:
                    // Skipped unless at least one of the five heart rate zones has recorded time.
                    if (!hasHrTiz(workout)) {
                        continue processCards;
                    }
                    if (stdWorkoutDetailsCard == null) {
                        stdWorkoutDetailsCard = new StdWorkoutDetailsCardBarGraph(parent, StdWorkoutDetailsCardBarGraphType.TIZ_HR);
                    }
                    recycler.add(stdWorkoutDetailsCard);
                    break;

                case BAR_GRAPH_TIZ_PWR:
                    // Skipped unless at least one of the six power zones has recorded time.
                    if (!hasPwrTiz(workout)) {
                        continue processCards;
                    }
                    if (stdWorkoutDetailsCard == null) {
                        stdWorkoutDetailsCard = new StdWorkoutDetailsCardBarGraph(parent, StdWorkoutDetailsCardBarGraphType.TIZ_PWR);
                    }
                    recycler.add(stdWorkoutDetailsCard);
                    break;

                //===========================================
                // FIT SEGMENTS
                case SEGMENTS:
                    // Shown only when the data has at least one segment.
                    if (data.getFitSegments().size() > 0) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardSegments(parent);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;

                case UPLOAD:
                    // The caller can suppress the upload card; otherwise it is added with no data
                    // condition.
                    if (!hideUpload) {
                        if (stdWorkoutDetailsCard == null) {
                            stdWorkoutDetailsCard = new StdWorkoutDetailsCardUpload(parent);
                        }
                        recycler.add(stdWorkoutDetailsCard);
                    }
                    break;
            }
        }
    }


    //- Data availability checks ----------------------------------------------------------------------

    protected static boolean hasLocations(@NonNull StdPeriod workout) {
        // The -1.0 passed to getValue is the value that means no reading. Both the last latitude
        // and the last longitude must differ from it for the workout to count as having locations.
        return workout.getValue(CruxDataType.LAT, CruxAvgType.LAST, -1.0) != -1.0
                && workout.getValue(CruxDataType.LON, CruxAvgType.LAST, -1.0) != -1.0;
    }

    private static boolean hasAccum(@NonNull StdPeriod workout, @NonNull CruxDataType accumType) {
        // The accumulated value must be strictly positive, so a missing value (-1.0) and a value
        // of zero both count as absent.
        return workout.getValue(accumType, CruxAvgType.ACCUM, -1.0) > 0;
    }

    /**
     * True as soon as any one of the five heart rate zone totals is positive; the || stops at the
     * first zone that has time.
     */
    private static boolean hasHrTiz(@NonNull StdPeriod workout) {
        return hasAccum(workout, CruxDataType.TIZ_HR1)
                ||
                hasAccum(workout, CruxDataType.TIZ_HR2)
                ||
                hasAccum(workout, CruxDataType.TIZ_HR3)
                ||
                hasAccum(workout, CruxDataType.TIZ_HR4)
                ||
                hasAccum(workout, CruxDataType.TIZ_HR5);
    }

    /**
     * Same test as hasHrTiz, applied to six power zones.
     */
    private static boolean hasPwrTiz(@NonNull StdPeriod workout) {
        return hasAccum(workout, CruxDataType.TIZ_PWR1)
                ||
                hasAccum(workout, CruxDataType.TIZ_PWR2)
                ||
                hasAccum(workout, CruxDataType.TIZ_PWR3)
                ||
                hasAccum(workout, CruxDataType.TIZ_PWR4)
                ||
                hasAccum(workout, CruxDataType.TIZ_PWR5)
                ||
                hasAccum(workout, CruxDataType.TIZ_PWR6);
    }

    private static boolean hasRateValues(@NonNull StdPeriod workout, @NonNull CruxDataType rateType) {
        // Both ends must have been recorded, and the maximum must be above zero. Examples: min 0
        // and max 250 passes; min 0 and max 0 fails; a missing min reads as -1.0 and fails.
        return workout.getValue(rateType, CruxAvgType.MIN, -1.0) >= 0
                &&
                workout.getValue(rateType, CruxAvgType.MAX, -1.0) > 0;
    }

    /**
     * Host of the cards: it supplies the context, the workout data, the upload status per share
     * site and the map image, and it receives the cards' click events.
     */
    public interface Parent {

        @Nullable
        Context getContext();

        @Nullable
        StdWorkoutDetailsData getStdWorkoutDetailsData();

        /**
         * Upload state and result for one share site, or null when there is none.
         */
        @Nullable
        Pair<ShareSiteUploadState, ShareSiteUploadResult> getUploadInfo(@NonNull ShareSiteType site);

        @Nullable
        Bitmap getMapBitMap();

        void onLaunchShareSite(@NonNull ShareSiteType site);

        /**
         * Reports the x position picked on a line graph, which may be null.
         */
        void onLineGraphClicked(@Nullable Float selectedX);

        void onMapClicked();

        /**
         * Passes the activity id together with the id of the segment that was clicked.
         */
        void onSegmentClick(long activityId, @NonNull StdSegmentId stdSegmentId);

        void onShareClicked();
    }


}
