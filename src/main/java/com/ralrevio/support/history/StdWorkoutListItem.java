/*
 * A card view that inflates one layout and fills it from one of four sources, each with its own
 * refreshView overload: a plain title with a distance, a training plan with a filled line chart, a
 * route with distance, ascent and distance to its start, or a recorded workout with live and
 * transfer state. Every constructor runs init, which looks up all the child views that the
 * overloads then write to. So init must complete before any refreshView call. Three value slots
 * (layout, icon, text) are held in parallel arrays by index. An overload only sets some views'
 * visibility, so views it skips keep whatever an earlier call on the same instance left. Every
 * numeric value is passed through colorString, which colors the number and its unit differently.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.ralrevio.common.android.Screen;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.plan.StdPlanResources;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;
import com.ralrevio.support.stdworkout.StdWorkoutTransferStateManager;
import com.ralrevio.support.view.StdCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StdWorkoutListItem extends StdCardView {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutListItem");

    /**
     * Child views found by id in init, right after the layout is inflated; they are null until
     * then.
     */
    private LineChart mChart;
    private ImageView mIcon;
    private View      mIconTriangle;
    private TextView  mTitleText;
    private TextView  mLine2;
    private TextView  mLine3;
    private FrameLayout mOverlay;

    /**
     * Slot index 0, 1 and 2 maps to the val1, val2 and val3 layouts in init. All three arrays
     * share that index, so slot n is mValLayouts[n], mValIcons[n] and mValTexts[n].
     */
    @NonNull
    private final View[]      mValLayouts = new View[3];
    @NonNull
    private final ImageView[] mValIcons   = new ImageView[3];
    @NonNull
    private final TextView[]  mValTexts   = new TextView[3];

    public StdWorkoutListItem(@NonNull Context context) {
        super(context);
        init(null, 0);
    }

    public StdWorkoutListItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public StdWorkoutListItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
    
    /**
     * Builds through the one-argument constructor, so init has already run, and then passes inCard
     * to setCardMode from the superclass.
     */
    public StdWorkoutListItem(@NonNull Context context, boolean inCard) {
        this(context);
        setCardMode(inCard);
    }
    
    public void refreshView(@NonNull CharSequence title, 
                            @Nullable CharSequence subTitle, 
                            double distanceM) {
        
        mChart.setVisibility(GONE);
        
        final StdFormatter fmt = StdFormatter.get();
        
        mTitleText.setText(title);
        
        mLine2.setVisibility(GONE);
        
        if (subTitle != null) {
            mLine3.setText(subTitle);
            mLine3.setVisibility(VISIBLE);
        } else {
            mLine3.setVisibility(GONE);
        }
        
        // Value 1
        
        {
            mValIcons[0].setImageResource(R.drawable.std_workout_list_item_distance);
            final Context _context = getContext();
            // The value color comes from workout type 0 because this overload has no workout type
            // of its own; the plan and route overloads use the same choice.
            final int valTextColor   = ContextCompat.getColor(_context, CruxWorkoutTypeUtils.getBackgroundColorId(0));
            final int valUnitsColor = ContextCompat.getColor(_context, R.color.rides_history_units);
            final SpannableString text = colorString(fmt.format(CruxDataType.DISTANCE, distanceM, null, "[v] [U]"), valTextColor, valUnitsColor);
            mValTexts[0].setText(text);
        }
        
        mIconTriangle.setVisibility(GONE);
        
        mValLayouts[1].setVisibility(GONE);
        mValLayouts[2].setVisibility(GONE);
    }
    
    public void refreshView(@NonNull CruxPlan plan, boolean isUpcoming) {
        final long t1 = TimePeriod.upTimeMs();
        
        final Context context = getContext();
        
        // Graph
        
        final CruxPlanActionType actionType = plan.getPrimaryActionType();
        // With no primary action type there is nothing to plot, so the chart is cleared and
        // hidden. The styling calls after the if/else still run on the hidden chart.
        if (actionType.isNone()) {
            mChart.clear();
            mChart.setVisibility(GONE);
            L.e("refreshView", plan, "no primaryActionType");
            
        } else {
            
            // RIGHT AXIS ////////////////////////////////////////
            final AxisBase axisRight = mChart.getAxisRight();
            if (axisRight != null) {
                axisRight.setDrawLabels(false);
                axisRight.setDrawGridLines(false);
                axisRight.setDrawAxisLine(false);
            }
            // RIGHT AXIS ////////////////////////////////////////
            
            // LEFT AXIS /////////////////////////////////////////
            final AxisBase axisLeft = mChart.getAxisLeft();
            if (axisLeft != null) {
                axisLeft.setDrawLabels(false);
                axisLeft.setDrawGridLines(false);
                axisLeft.setDrawAxisLine(false);
                // The left axis is reset on every call: minimum 0, old limit lines removed and
                // maximum back to automatic. Without the reset, a limit line or maximum from the
                // previously shown plan would carry over.
                axisLeft.setAxisMinimum(0);
                axisLeft.removeAllLimitLines();
                axisLeft.resetAxisMaximum();
            }
            // LEFT AXIS /////////////////////////////////////////
            
            // X AXIS ////////////////////////////////////////////
            final AxisBase xAxis = mChart.getXAxis();
            if (xAxis != null) {
                xAxis.setDrawLabels(false);
                xAxis.setDrawGridLines(false);
                xAxis.setDrawAxisLine(false);
            }
            // X AXIS ////////////////////////////////////////////

            final Legend legend = mChart.getLegend();
            if (legend != null) {
                legend.setEnabled(false);
            }
            
            if (mChart.getDescription() != null) {
                mChart.getDescription().setEnabled(false);
            }

            // graphMax is the reference level for the action type: the user's FTP for absolute
            // power, 100 for percent of FTP, and 8 for RPE. Other types get null, so they get no
            // limit line and no fixed axis maximum.
            final Integer graphMax;
            switch (actionType) {
            case PWR_LO:
            case PWR_HI:
                graphMax = StdCfgManager.get().getUserFtp();
                break;
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
                graphMax = 100;
                break;
            case RPE_HI:
            case RPE_LO:
                graphMax = 8;
                break;
            default:
                graphMax = null;
                break;
            }

            if (graphMax != null) {
                // Dashed reference line at graphMax, drawn with 15-unit dashes and 15-unit gaps at
                // phase 0. It is added before the point count is checked, so it is also added when
                // there are no points and the chart ends up cleared.
                final LimitLine limitLine = new LimitLine(graphMax);
                limitLine.enableDashedLine(15,15,0);
                if (axisLeft != null) {
                    axisLeft.addLimitLine(limitLine);
                }

            }
            
            final int graphPointCount = plan.getGraphPointCount();
            
            // Each graph point becomes one Entry, with x as progress in seconds and y as the
            // action value, both narrowed to float.
            if (graphPointCount > 0) {
                
                final LineDataSet dataSet = new LineDataSet(new ArrayList<Entry>(), "");

                // maxValue starts at 0, so plans whose values are all zero or negative leave it at
                // 0.
                double maxValue = 0;
                
                for (int i = 0; i < graphPointCount; i++) {
                    final CruxPlanGraphPoint point = plan.getGraphPoint(i);
                    final double progress = point.getProgressSec();
                    final double value = point.getActionValue();
                    final Entry entry = new Entry((float) progress, (float) value);
                    dataSet.addEntry(entry);

                    if (maxValue < value) {
                        maxValue = value;
                    }
                }

                // The axis is pinned to graphMax only when graphMax is above the plan's peak,
                // which keeps the dashed line in view. Example: a percent-of-FTP plan peaking at
                // 85 gets an axis maximum of 100. One peaking at 120 fails 100 > 120, so the axis
                // scales to the data and the peak is not cut off.
                if (graphMax != null) {
                    if (graphMax > (int)maxValue) {
                        if (axisLeft != null) {
                            axisLeft.setAxisMaximum(graphMax);
                        }
                    }
                }
                
                final int color = ContextCompat.getColor(context, R.color.wahoo_blue);
                
                dataSet.setDrawCircles(false);
                dataSet.setDrawFilled(true);
                // Fill alpha 0xff makes the area under the line fully opaque in the brand color.
                // Circles and value labels are turned off so only the filled shape shows.
                dataSet.setFillAlpha(0xff);
                dataSet.setFillColor(color);
                dataSet.setDrawValues(false);

                final List<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                mChart.setData(new LineData(dataSets));
                
                mChart.setVisibility(VISIBLE);
                
            } else {
                L.e("refreshView", plan, "graphable actionType but no data");

                mChart.clear();
                mChart.setVisibility(GONE);
            }
        }
        
        // These settings apply whether the chart ended up shown or hidden: no grid background, no
        // border and no touch handling. The viewport offsets are 15 on the left, right and bottom
        // and 0 on the top.
        mChart.setDrawGridBackground(false);
        mChart.setDrawBorders(false);
        mChart.setTouchEnabled(false);

        final float v = 15.0f;
        mChart.setViewPortOffsets(v, 0, v, v);
        mChart.invalidate();

        // INFO
        
        mIconTriangle.setVisibility(GONE);
        // Plan rows show plain text values, so all three slot icons and the triangle are hidden.
        mValIcons[0].setVisibility(GONE);
        mValIcons[1].setVisibility(GONE);
        mValIcons[2].setVisibility(GONE);
        
        // TITLE
        
        mTitleText.setText(plan.getNameNonNull().toUpperCase(Locale.getDefault()));

        // LINE 2

        String line2 = StdPlanResources.toString(context, plan.getCruxPlanProviderType());

        // The scheduled start is appended only for upcoming plans whose start is at or after the
        // next midnight. A plan starting later today shows only the provider name.
        if (isUpcoming) {
            final TimeInstant startTime = plan.getScheduledStartTime();
            if (startTime != null && startTime.asMs() >= TimeInstant.nextMidnight().asMs()) {
                line2 += " - " + StdPlanResources.getScheduledStartTimeStr(context, startTime);
            }
        }

        mLine2.setText(line2.toUpperCase(Locale.getDefault()));
        mLine3.setVisibility(GONE);

        // VALUES 1 - 3
        
        final double tss    = plan.getActionValueNum(CruxPlanActionType.TSS,    -1);
        final double ifact  = plan.getActionValueNum(CruxPlanActionType.IF,     -1);
        final double tscore = plan.getActionValueNum(CruxPlanActionType.TSCORE, -1);
        
        final StdFormatter fmt = StdFormatter.get();

        // All slots start hidden, and each present value makes its slot visible.
        mValLayouts[0].setVisibility(GONE);
        mValLayouts[1].setVisibility(GONE);
        mValLayouts[2].setVisibility(GONE);
        
        final int iValue = 0;

        final int valTextColor  = ContextCompat.getColor(context, CruxWorkoutTypeUtils.getBackgroundColorId(0));
        final int valUnitsColor = ContextCompat.getColor(context, R.color.rides_history_units);

        // i is the next free slot. It moves forward only when a metric was shown, so present
        // metrics pack into the leftmost slots in the order TSS, IF, TScore.
        int i = iValue;
        if (tss >= 0) {
            final SpannableString text = colorString(fmt.fmtTss(tss) + " TSS", valTextColor, valUnitsColor);
            mValTexts[i].setText(text);
            mValLayouts[i].setVisibility(VISIBLE);
            i++;
        }
        if (ifact >= 0) {
            final SpannableString text = colorString(fmt.fmtIf(ifact) + " IF", valTextColor, valUnitsColor);
            mValTexts[i].setText(text);
            mValLayouts[i].setVisibility(VISIBLE);
            i++;
        }
        if (tscore >= 0) {
            final SpannableString text = colorString(fmt.fmtTScore(tscore) + " TS", valTextColor, valUnitsColor);
            mValTexts[i].setText(text);
            mValLayouts[i].setVisibility(VISIBLE);
            i++;
        }
        
        final double distanceM    = plan.getDistanceM(false);
        if  (distanceM >= 0) {
           final SpannableString text = colorString(fmt.format(CruxDataType.DISTANCE, distanceM, null, "[v] [U]"), valTextColor, valUnitsColor);
            // Distance and duration clamp their slot to 2 once i passes it, so a later write there
            // replaces an earlier one. Example: TSS and IF present, TScore absent leaves i at 2.
            // Distance then writes slot 2 and raises i to 3, and duration also writes slot 2, so
            // only the duration shows.
            mValTexts[i <= 2 ? i : 2].setText(text);
            mValLayouts[i <= 2 ? i : 2].setVisibility(VISIBLE);
            i++;
        }
        
        // Duration does not advance i, and it is formatted as hours, minutes and seconds.
        final double durationSec  = plan.getDurationSec(true);
        if (durationSec >= 0) {
            
            final TimePeriod duration = TimePeriod.fromSeconds(durationSec);
            mValTexts[i <= 2 ? i : 2].setText(duration.format("[H]:[mm]:[ss]"));
            // The duration text gets match-parent width layout params. These stay on that TextView
            // for any later refreshView call on this instance.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mValTexts[i <= 2 ? i : 2].setLayoutParams(params);
            mValLayouts[i <= 2 ? i : 2].setVisibility(VISIBLE);
        }

        final int pad = Screen.dpToPx(context, 20);

        mTitleText.setPadding(pad, 0, 0, 0);
        mLine2.setPadding(pad, 0, 0, 0);

        mOverlay.setVisibility(GONE);
        
        final long elapsed = TimePeriod.upTimeElapsedMs(t1);
        L.v("refreshView took", elapsed, "ms");
    }
    
    /**
     * Fills a route row. Slot 0 holds the route distance and slot 1 the elevation gain. Slot 2
     * shows how far the start lies from the given location, when both are known.
     */
    public void refreshView(@NonNull Route route, @Nullable Location location, boolean isReversed) {
        
        final Context context = getContext();
        
        final StdFormatter fmt = StdFormatter.get();

        final int valTextColor  = ContextCompat.getColor(context, CruxWorkoutTypeUtils.getBackgroundColorId(0));
        final int valUnitsColor = ContextCompat.getColor(context, R.color.rides_history_units);

        mChart.setVisibility(GONE);
        
        mIconTriangle.setVisibility(GONE);
        
        String name = route.getName();
        // A reversed route gets a localized suffix after its name before the whole title is
        // uppercased in the default locale.
        if (isReversed) {
            name += " " + context.getString(R.string.route_name_reversed);
        }
        mTitleText.setText(name.toUpperCase(Locale.getDefault()));

        mLine2.setText(route.getStdRouteProviderType().getName(context).toUpperCase(Locale.getDefault()));
        mLine3.setVisibility(GONE);

        // Padding
        
        final int pad = Screen.dpToPx(context, 20);

        mTitleText.setPadding(pad, 0, 0, 0);
        mLine2.setPadding(pad, 0, 0, 0);
        mLine3.setPadding(pad, 0, 0, 0);
        
        // Value 1
        
        mValIcons[0].setImageResource(R.drawable.std_workout_list_item_distance);
        final double distanceM    = route.getDistance().asM();
        final SpannableString distance = colorString(fmt.format(CruxDataType.DISTANCE, distanceM, null, "[v] [U]"), valTextColor, valUnitsColor);
        mValTexts[0].setText(distance);
        

        // Value 2
        
        mValIcons[1].setImageResource(R.drawable.std_workout_list_item_elevation);
        // A route with no elevation gain value is shown as 0 ascent rather than leaving the slot
        // blank.
        final Distance elevationGain = route.getElevationGain();
        final double altitudeM = elevationGain != null ? elevationGain.asM() : 0;
        final SpannableString altitude = colorString(fmt.format(CruxDataType.ASCENT, altitudeM, null, "[v] [U]"), valTextColor, valUnitsColor);
        mValTexts[1].setText(altitude);
        
        // Value 3
        
        mValIcons[2].setVisibility(GONE);
        
        final GeoLocation startLocation = route.getStartLocation();
        
        // The distance to the start needs both the caller's location and the route's start point.
        // If either is null, slot 2's text is hidden.
        if (location != null && startLocation != null) {
            final double distanceToStartM = startLocation.distanceToM(location);

            // The straight-line distance is rounded to whole meters before any unit choice. The
            // unit code comes from the formatter for that meter count.
            final int distanceToStart = (int) Math.round(distanceToStartM);

            final String distanceToStartStr;
            
            final int units = fmt.getDistanceUnits(distanceToStart, true);
            
            // 21 = feet, 11 = km, 12 = miles
            switch (units) {
                case 21:
                    final int distanceFt = (int) Math.round(Distance.m_to_ft(distanceToStart));
                    distanceToStartStr = distanceFt + " " + CruxUnitsUtils.getString(getContext(), units);
                    break;
                case 11:
                    // Kilometers and miles are rounded to whole numbers and capped in the text at
                    // ">10". Example: 1500 m rounds to 2 and shows as 2 with the km units string.
                    // 12000 m gives 12, which fails < 10 and shows ">10". Exactly 10 also shows
                    // ">10".
                    final int distanceKm = (int) Math.round(Distance.m_to_km(distanceToStart));
                    distanceToStartStr = distanceKm < 10 ?
                                            distanceKm + " " + CruxUnitsUtils.getString(getContext(), units) :
                                            ">10 " + CruxUnitsUtils.getString(getContext(), units);
                    break;
                case 12:
                    final int distanceMi = (int) Math.round(Distance.m_to_mi(distanceToStart));
                    distanceToStartStr = distanceMi < 10 ?
                                            distanceMi + " " + CruxUnitsUtils.getString(getContext(), units) :
                                            ">10 " + CruxUnitsUtils.getString(getContext(), units);
                    break;
                default:
                    // Any other unit code prints the rounded meter count with that unit's string.
                    distanceToStartStr = distanceToStart + " " + CruxUnitsUtils.getString(getContext(), units);
                    break;
            }

            // The distance text is uppercased with Locale.US and placed into the localized
            // "distance away" format, then colored word by word like the other values.
            final SpannableString distanceAway = colorString(String.format(getContext().getString(R.string.route_distance_away), distanceToStartStr.toUpperCase(Locale.US)), valTextColor, valUnitsColor);

            mValTexts[2].setVisibility(VISIBLE);
            mValTexts[2].setText(distanceAway);
        } else {
            mValTexts[2].setVisibility(GONE);
        }
        
        mOverlay.setVisibility(GONE);
    }

    public void refreshView(@NonNull StdPeriodDao dao, 
                            @Nullable StdWorkoutLiveStateManager.StdWorkoutLiveState liveState,
                            @Nullable StdWorkoutTransferStateManager.StdWorkoutTransferState state2) {
        
        mChart.setVisibility(GONE);
        
        final Context context = getContext();

        final Resources res = context.getResources();
        final StdFormatter fmt = StdFormatter.get();
        
        final int cruxWorkoutType = dao.getCruxWorkoutType();
        
        // A null liveState counts as not live. Live rows get a red triangle, red title and red
        // values in place of the type colors.
        final boolean isLive = liveState != null && liveState.isLive();
        
        if (isLive) {
            mIconTriangle.setBackgroundResource(R.drawable.fragment_results_row_triangle_red);
        } else {
            mIconTriangle.setBackgroundResource(CruxWorkoutTypeUtils.getIconBackgroundId(cruxWorkoutType));
        }
        
        mIcon.setImageResource(CruxWorkoutTypeUtils.getIconId(cruxWorkoutType));

        // Primary - TITLE

        final String name = dao.getName();
        // A missing or empty name falls back to the workout type's localized label, uppercased. A
        // real name is shown as stored.
        if (!TextUtils.isEmpty(name)) {
            mTitleText.setText(name);
        } else {
            mTitleText.setText(res.getString(CruxWorkoutTypeUtils.getStringId(cruxWorkoutType)).toUpperCase(Locale.getDefault()));
        }

        // Owner color
        final int valTextColor = isLive ? Color.RED : ContextCompat.getColor(context, CruxWorkoutTypeUtils.getBackgroundColorId(cruxWorkoutType));
        final int valUnitsColor = ContextCompat.getColor(context, R.color.rides_history_units);
        
        mOverlay.setVisibility(GONE);
        
        if (isLive) {
            mTitleText.setTextColor(Color.RED);
            mLine2.setText(R.string.RIDE_IN_PROGRESS);
            mLine2.setVisibility(VISIBLE);
            mTitleText.setMaxLines(1);
        } else {
            
            // A null transfer state is treated as COMPLETE, so a row with no transfer record shows
            // no overlay and no status line.
            final StdWorkoutTransferStateManager.StdWorkoutTransferState transferState = state2 != null ? state2 : StdWorkoutTransferStateManager.StdWorkoutTransferState.COMPLETE;
            
            mTitleText.setTextColor(ContextCompat.getColor(context, R.color.black));
            
            switch (transferState) {
            case FAILED:
                mTitleText.setMaxLines(1);
                mLine2.setVisibility(VISIBLE);
                mLine2.setText(R.string.fragment_rides_adapter_failed);
                mOverlay.setVisibility(View.VISIBLE);
                break;
            case INCOMPLETE:
                final StdWorkoutTransferStateManager stateManager = StdWorkoutTransferStateManager.get();
                // The transfer progress picks the text: above 0 shows "syncing" with the percent,
                // exactly 0 shows "syncing" alone, and negative shows "waiting". Every INCOMPLETE
                // case shows the overlay.
                final int syncPercent = stateManager.getTransferProgress(dao.getStdWorkoutId());
                if (syncPercent >= 0) {
                    mTitleText.setMaxLines(1);
                    if (syncPercent > 0) {
                        mLine2.setText(context.getString(R.string.fragment_rides_adapter_syncing) + " " + syncPercent + "%");
                    } else {
                        mLine2.setText(R.string.fragment_rides_adapter_syncing);
                    }
                    mLine2.setVisibility(VISIBLE);
                    mOverlay.setVisibility(View.VISIBLE);
                } else {
                    mTitleText.setMaxLines(1);
                    mLine2.setVisibility(VISIBLE);
                    mLine2.setText(R.string.fragment_rides_adapter_waiting);
                    mOverlay.setVisibility(View.VISIBLE);
                }
                break;
            case COMPLETE:
                mTitleText.setMaxLines(2);
                mLine2.setVisibility(GONE);
                mOverlay.setVisibility(View.GONE);
                break;
            }
        }
         
        // Line 3

        final TimeInstant startTime = TimeInstant.fromMs(dao.getStartTimeMs());
        mLine3.setText(fmt.fmtStartTime(startTime));

        // Value 2 - TIME

        final double duration  = dao.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0); 
        final SpannableString timeText = colorString(fmt.fmtDuration((long) duration), valTextColor, valUnitsColor);
        mValTexts[1].setText(timeText);
        mValIcons[1].setImageResource(R.drawable.std_workout_list_item_time);

        // Value 1, 3
        
        if ((cruxWorkoutType == 1) || (cruxWorkoutType == 6)) {

            // Heart rate is read as heart beats accumulated over time and formatted as HEARTRATE.
            final double heartrateBpm = dao.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, 0); 
            final SpannableString heartrate = colorString(fmt.format(CruxDataType.HEARTRATE, heartrateBpm, null, "[v] [U]"), valTextColor, valUnitsColor);
            mValTexts[0].setText(heartrate);
            mValIcons[0].setImageResource(R.drawable.std_workout_list_item_heart);

            final double calories  = dao.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0);
            final SpannableString cal = colorString(fmt.format(CruxDataType.CALORIES, calories, null, "[v] [U]"), valTextColor, valUnitsColor);
            mValTexts[2].setText(cal);
            mValIcons[2].setImageResource(R.drawable.std_workout_list_item_calories);

        } else {

            final double distanceM = dao.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0); 
            final SpannableString distance = colorString(fmt.format(CruxDataType.DISTANCE, distanceM, null, "[v] [U]"), valTextColor, valUnitsColor);
            mValTexts[0].setText(distance);
            mValIcons[0].setImageResource(R.drawable.std_workout_list_item_distance);

            // Speed is the distance value accumulated over time, formatted as SPEED.
            final double distanceMPerS = dao.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0); 
            final SpannableString speed = colorString(fmt.format(CruxDataType.SPEED, distanceMPerS, null, "[v] [U]"), valTextColor, valUnitsColor);
            mValTexts[2].setText(speed);
            mValIcons[2].setImageResource(R.drawable.std_workout_list_item_speed);
        }
    }
    
    // ************************************************************************
    // Private methods
    // ************************************************************************

    private void init(@Nullable AttributeSet attrs, int defStyle) {
        final Context context = getContext();

        // The layout is inflated with this view as parent and attached, so the findViewById calls
        // below search its children. They must come after the inflate.
        LayoutInflater.from(context).inflate(R.layout.std_workout_list_item, this, true);

        if (attrs != null) {
            // Styled attributes are obtained and recycled without reading any value from them.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdListViewItem, defStyle, 0);
            a.recycle();
        }

        mIcon = (ImageView) findViewById(R.id.swli_icon);
        mIconTriangle = findViewById(R.id.swli_icon_triangle);
        mTitleText = (TextView) findViewById(R.id.swli_title_text);
        mLine2 = (TextView) findViewById(R.id.swli_line2_text);
        mLine3 = (TextView) findViewById(R.id.swli_line3_text);
        mValLayouts[0] = findViewById(R.id.swli_val1_linearlayout);
        mValLayouts[1] = findViewById(R.id.swli_val2_linearlayout);
        mValLayouts[2] = findViewById(R.id.swli_val3_linearlayout);
        mValIcons[0] = (ImageView) findViewById(R.id.swli_val1_icon);
        mValIcons[1] = (ImageView) findViewById(R.id.swli_val2_icon);
        mValIcons[2] = (ImageView) findViewById(R.id.swli_val3_icon);
        mValTexts[0] = (TextView) findViewById(R.id.swli_val1_text);
        mValTexts[1] = (TextView) findViewById(R.id.swli_val2_text);
        mValTexts[2] = (TextView) findViewById(R.id.swli_val3_text);
        mOverlay = (FrameLayout) findViewById(R.id.swli_overlay);
        mChart = (LineChart) findViewById(R.id.swli_chart);
    }
    
    /** Colors space-separated words alternately with color1 and color2. */
    @NonNull
    private static SpannableString colorString(@NonNull String str, int color1, int color2) {
        // Walks the string word by word, splitting on single spaces. Even-numbered words get
        // color1 and odd ones color2. Example: "12.3 km" finds the space at 4, colors 0..4 with
        // color1, moves start to 5, finds no more spaces, and colors 5..7 with color2.
        final SpannableString spannable = new SpannableString(str);
        
        final ForegroundColorSpan fcs1 = new ForegroundColorSpan(color1);
        final ForegroundColorSpan fcs2 = new ForegroundColorSpan(color2);
        
        boolean keeplooking = true;
        int i = 0;
        int start = 0;
        while (keeplooking) {
            int end = str.indexOf(" ", start);
            // When no space remains, the span runs to the end of the string and the loop stops. An
            // empty string gets a single zero-length span.
            if (end == -1) {
                keeplooking = false;
                end = str.length();
            }
            final ForegroundColorSpan fcs = i % 2 == 0 ? fcs1 : fcs2;
            spannable.setSpan(fcs, start, end, 0); 
            i++;
            // start skips past the space itself, so spaces are not covered by either span, and two
            // spaces in a row produce a zero-length span.
            start = end + 1;
        }
            
        return spannable;
    }
}
