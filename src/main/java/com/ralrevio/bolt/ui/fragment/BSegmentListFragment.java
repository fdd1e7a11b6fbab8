/*
 * Shows a segment menu page. At the top is a sync status row when no session is live. Below it
 * come completed segment results. After those come nearby segments during a live session, or every
 * stored segment otherwise. reload() refills the three lists in MustLock from BSegmentManager and
 * StdSegmentDao, sorts them and asks for a rebuild. refreshItems() sorts the nearby list by
 * distance before the Adapter's recreateItems() turns the lists into menu items. Listeners are
 * started in onStart() and stopped in onStop(); each one calls reload() on segment, session, sync
 * or database events. refreshView() flips a flag every few seconds so nearby banners alternate
 * their display.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.resources.BSegmentsResources;
import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BDrawable;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.bolt.ui.view.BSegmentBannerView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.segments.StdSegment;
import com.ralrevio.support.segments.StdSegmentDao;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentManager;
import com.ralrevio.support.segments.StdSegmentNearby;
import com.ralrevio.support.segments.StdSegmentResult;
import com.ralrevio.support.segments.StdSegmentSyncManager;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * State shared with listener callbacks lives in ML. Every shown read or write of its lists
 * synchronizes on ML, and new code touching those lists should do the same.
 */
public class BSegmentListFragment extends BMenuFragment {

    /**
     * Builds the menu rows from the ML lists, in fixed order: status, completed results, then
     * nearby or stored segments. It also counts repeated up-presses at the top of the list.
     */
    protected class Adapter extends BMenuFragment.BMenuAdapter {

        @NonNull
        private final BMenuItemHeader mSegmentResultsTitleItem;

        @NonNull
        private final BMenuItemHeader mNearbySegmentTitleItem;

        @NonNull
        private final BMenuItemHeader mAllSegmentTitleItem;

        /**
         * Counts consecutive selectPrev() calls in which the superclass reported no move. Any
         * selectNext() resets it to zero.
         */
        private int mUpTopCount = 0;

        public Adapter(@NonNull Context context) {
            super(context);

            String recentSegmentsTitle = getString(R.string.map_completed_segments);
            String nearbySegmentsTitle = getString(R.string.maps_nearby_segments);
            String allSegmentsTitle = getString(R.string.maps_starred_segments);

            mSegmentResultsTitleItem = new BMenuItemHeader(recentSegmentsTitle, true);
            mNearbySegmentTitleItem = new BMenuItemHeader(nearbySegmentsTitle, true);
            mAllSegmentTitleItem = new BMenuItemHeader(allSegmentsTitle, true);
        }

        @Override
        protected void recreateItems() {
            // Removes the previous rows so that a rebuild never duplicates items.
            clear();

            // The whole build runs under the lock, so a reload() from a listener cannot clear the
            // lists while they are being walked.
            synchronized (ML) {
                if (!StdSessionManager.get().isLive()) {
                    add(mSyncStatusItem);
                }

                if (!ML.segmentResults.isEmpty()) {
                    add(mSegmentResultsTitleItem);

                    // Walks the results from the end, so the last entry added by reload() becomes
                    // the first row. Index 0 is added last and is the only one built without a
                    // divider. With three results, rows are built for indices 2, 1, 0 with
                    // dividers true, true, false.
                    for (int i = ML.segmentResults.size() -1; i >= 0; i--) {
                        final StdSegmentResult result = ML.segmentResults.get(i);
                        final boolean showDivider = i != 0;
                        add(new SegmentResultItem(result, showDivider));
                    }
                }

                // The same live check as reload() decides which list is shown, so the chosen
                // section matches the list that reload() filled.
                if (StdSessionManager.get().isLive()) {
                    add(mNearbySegmentTitleItem);

                    if (ML.nearbySegments.isEmpty()) {
                        // An empty nearby list gets a text row explaining the distance within
                        // which starred segments appear.
                        add(mNoNearbySegments);
                    } else {
                        final int size = ML.nearbySegments.size();
                        for (int i = 0; i < size; i++) {
                            // Each item keeps only an index into ML.nearbySegments and reads the
                            // segment through it later. The list is sorted in refreshItems()
                            // before the superclass runs, so index i refers to the i-th nearest
                            // segment.
                            add(new NearbySegmentItem(i));
                        }
                    }
                } else {
                    add(mAllSegmentTitleItem);

                    if (ML.allSegments.isEmpty()) {
                        // With no stored segments, the detail row explains why the list is empty:
                        // not configured, not authenticated, not allowed, or not yet synced.
                        add(mStatusDetailItem);
                    } else {
                        for (StdSegmentDao segment : ML.allSegments) {
                            add(new SegmentDaoItem(segment));
                        }
                    }
                }
            }
        }

        @Override
        protected boolean selectPrev() {
            // A false result from the superclass is treated as "already at the top" and counted.
            boolean result = super.selectPrev();

            if (!result) {
                mUpTopCount++;

                // The rebuild fires exactly on the sixth consecutive failed press. Presses one to
                // five do nothing, press six calls refreshItems(true), and presses seven and
                // beyond do nothing until selectNext() resets the count.
                if (mUpTopCount == 6) {
                    refreshItems(true, "selectPrev");
                }
            }

            return result;
        }

        @Override
        protected boolean selectNext() {
            // Any down-press resets the top counter, so only an unbroken run of up-presses
            // triggers the rebuild.
            mUpTopCount = 0;
            return super.selectNext();
        }
    }

    //*************************************************************************************************
    // Footer
    //*************************************************************************************************

    @Override
    @NonNull
    public BFooterView.FooterInfo getFooterInfo() {
        // The left footer action is always PAGE. The other two depend on wifi permission,
        // configured networks, provider authentication and session state, all read at call time.
        final BFooterView.FooterAction leftAction = BFooterView.FooterAction.PAGE;
        final BWifiManager wifiManager = BWifiManager.get();
        final boolean isUserAllowed = wifiManager.isUserAllowed();
        final boolean hasConfiguredNetworks = wifiManager.hasConfiguredNetworks();
        final boolean hasAuthenticatedNetworkProviders =
                StdSegmentManager.get().getStdSegmentSyncManager().hasAuthenticatedNetworkProviders();
        final boolean isRecording = StdSessionManager.get().isLive();

        final BFooterView.FooterAction centerAction;

        // Mute and unmute are offered only when all three sync prerequisites hold. The current
        // muted setting decides which of the two is shown, so the button always offers the
        // opposite state.
        if (!isUserAllowed || !hasConfiguredNetworks || !hasAuthenticatedNetworkProviders) {
            centerAction = BFooterView.FooterAction.NONE;
        } else if (BACfgManager.get().isSegmentsMuted()) {
            centerAction = BFooterView.FooterAction.SEGMENTS_UNMUTE;
        } else {
            centerAction = BFooterView.FooterAction.SEGMENTS_MUTE;
        }

        final BFooterView.FooterAction rightAction;

        // Manual sync is hidden while recording, and also whenever any sync prerequisite is
        // missing.
        if (isRecording) {
            rightAction = BFooterView.FooterAction.NONE;
        } else if (!hasAuthenticatedNetworkProviders || !isUserAllowed || !hasConfiguredNetworks) {
            rightAction = BFooterView.FooterAction.NONE;
        } else {
            rightAction = BFooterView.FooterAction.SYNC;
        }

        // The constructor takes the actions in right, centre, left order, the reverse of how they
        // were computed above.
        return new BFooterView.FooterInfo(rightAction, centerAction, leftAction);
    }

    @Override
    public boolean onFooterAction(@NonNull final BFooterView.FooterAction action) {
        // Only SYNC is handled here and returns true. Every other action, including the mute and
        // unmute actions this page offers, returns false.
        switch (action) {
            case SYNC:
                BSegmentManager.get().syncSegments();
                return true;
            default:
                return false;

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The footer is rebuilt on resume because its actions come from wifi, authentication, mute
        // and session state that may have changed while the page was paused.
        refreshFooter("onResume");
    }

    //*************************************************************************************************
    // Status View
    //*************************************************************************************************

    private final BMenuFragment.BMenuItemLR mSyncStatusItem = new BMenuFragment.BMenuItemLR(R.string.map_status, "") {
        @NonNull
        @Override
        protected Object getLeft() {
            // The checks run in order and the first failing prerequisite decides the text. The
            // result is either a String or a string resource id, as the Object return type allows.
            final BWifiManager wifiManager = BWifiManager.get();

            final StdSegmentSyncManager segmentSyncManager = BSegmentManager.get().getStdSegmentSyncManager();

            // Holding the segments wifi wake lock is treated both as "connecting" (while not
            // connected) and as "syncing" further down.
            final boolean hasWifiLock = wifiManager.hasWakeLock(BWifiWakeLock.SEGMENTS);

            if (!wifiManager.isUserAllowed()) {
                return getString(R.string.wifi_disabled);
            } else if (!wifiManager.hasConfiguredNetworks()) {
                return getString(R.string.no_wifi);
            } else if (!segmentSyncManager.hasAuthenticatedNetworkProviders()) {
                return getString(R.string.not_authenticated);
            } else if ((wifiManager.isWifiEnabled("BSegmentListFragment") || hasWifiLock)
                    && !wifiManager.isConnected()) {
                return R.string.map_connecting_wifi;
            } else if (!segmentSyncManager.hasAllowedProvider()) {
                return getString(R.string.not_premium);
            } else if (segmentSyncManager.isSyncing() || hasWifiLock) {
                return getString(R.string.syncing);
            } else {
                final long lastSyncTimeMs = segmentSyncManager.getLastSyncTimeMs();
                // A last-sync value of -1 means no sync has ever completed.
                if (lastSyncTimeMs == -1) {
                    return getString(R.string.segments_never_synced);
                } else {
                    final long msDiff = TimeInstant.nowMs() - lastSyncTimeMs;
                    final Resources resources = getResources();

                    // The elapsed milliseconds are truncated to whole minutes, then hours, then
                    // days, and only the largest non-zero unit is shown. For example, 90,000,000
                    // ms gives 1500 mins, 25 hours and 1 day, so "1 day ago" is shown. Anything
                    // under a minute, or a negative difference, falls through to the plain synced
                    // text.
                    final int mins = (int) (msDiff / 60 / 1000L);
                    final int hours = mins / 60;
                    final int days = hours / 24;

                    if (days > 0) {
                        return resources.getQuantityString(R.plurals.map_synced_days_ago, days, days);
                    } else if (hours > 0) {
                        return resources.getQuantityString(R.plurals.map_synced_hours_ago, hours, hours);
                    } else if (mins > 0) {
                        return resources.getQuantityString(R.plurals.map_synced_mins_ago, mins, mins);
                    } else {
                        return getString(R.string.map_synced);
                    }
                }
            }
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }
    };

    /**
     * Shown only when no stored segments are listed. getTitle() runs a database count on every
     * call and returns a string resource id, or an empty string when no condition matches.
     */
    private final BMenuItemMultiLine mStatusDetailItem = new BMenuItemMultiLine("", MULTI_LINE_ITEM_HEIGHT) {
        @NonNull
        @Override
        protected Object getTitle() {
            Object title = "";
            final BWifiManager wifiManager = BWifiManager.get();
            final StdSegmentSyncManager segmentSyncManager = BSegmentManager.get().getStdSegmentSyncManager();
            final long lastSyncTimeMs = segmentSyncManager.getLastSyncTimeMs();
            final long segmentCount = StdSegmentDao.queryCount(StdDatabaseManager.db());

            // Missing wifi permission or configured networks takes priority over every provider
            // check and yields the configure prompt.
            if (wifiManager.hasConfiguredNetworks() && wifiManager.isUserAllowed()) {
                if (!segmentSyncManager.hasAuthenticatedNetworkProviders()) {
                    title = R.string.map_segments_not_authenticated;
                } else if (!segmentSyncManager.hasAllowedProvider()) {
                    title = R.string.live_segments_only_avail;
                } else if (segmentSyncManager.isSyncing() && lastSyncTimeMs == -1) {
                    title = R.string.map_first_sync_segments;
                } else if (segmentCount == 0) {
                    // With zero segments, a device that has synced before is told the companion
                    // provided none; one that never synced is told it is still waiting.
                    title = lastSyncTimeMs != -1 ? R.string.map_no_segments_companion
                            : R.string.waiting_first_sync;
                }
            } else {
                title = R.string.please_configure;
            }
            return title;
        }
    };

    //*************************************************************************************************
    // Nearby Segments
    //*************************************************************************************************

    public static final int MULTI_LINE_ITEM_HEIGHT = BApplication.BOLT_TYPE.isElemnt() ? 200 : 160;

    private final BMenuItemMultiLine mNoNearbySegments = new BMenuItemMultiLine("", MULTI_LINE_ITEM_HEIGHT) {
        @NonNull
        @Override

        protected Object getTitle() {
            // The distance wording follows the user's metric speed and distance setting. The
            // message is three resource strings joined with no added spacing.
            final String strDistance = BCfgManager.get().isUserMetric_SpeedDistance()
                    ? getString(R.string.one_pt_five_k)
                    : getString(R.string.one_mile);
            return getString(R.string.starred_segments_within) + strDistance + getString(R.string.will_be_shown);
        }
    };

    /**
     * A live-session row showing one nearby segment as a banner with its distance from the start
     * and its best effort.
     */
    private class NearbySegmentItem extends BMenuItem {

        private final int segmentIndex;

        long lastTimeMs;

        NearbySegmentItem(int segment) {
            this.segmentIndex = segment;
            this.lastTimeMs = TimeInstant.nowMs();
        }

        @NonNull
        StdSegmentNearby getNearbySegment() {
            // The read happens under ML because listener callbacks may rebuild the list at any
            // time.
            synchronized (ML) {
                return ML.nearbySegments.get(segmentIndex);
            }
        }

        @NonNull
        Distance getDistanceFromStart() {
            return Distance.fromM(getNearbySegment().getDistanceM());
        }

        @NonNull
        String getName() {
            return getNearbySegment().getSegment().getName();
        }

        @Override
        @NonNull
        protected final View createView(@NonNull Context context) {
            // Name and distance are set at creation. The two effort arguments start as null and
            // are filled by populateView() right after.
            BSegmentBannerView v = BSegmentBannerView.forSegmentNear(context, getName(), getDistanceFromStart(), null, null);
            v.setMinimumHeight(78);
            v.setBottomDivider(true);
            v.setTopDivider(false);
            v.setWhite();

            populateView(v);

            return v;
        }

        @Override
        protected void populateView(@NonNull View view) {
            BSegmentBannerView v = (BSegmentBannerView) view;

            StdSegment segment = getNearbySegment().getSegment();

            // The best effort type may be null. The time is built only when a type exists, so the
            // banner receives either both values or neither.
            StdSegmentEffortType bestEffortType = segment.getBestEffortType();
            TimePeriod bestEffortTime = bestEffortType != null ?
                    TimePeriod.fromSeconds(segment.getEffortTimeSec(bestEffortType)) : null;

            v.updateSegmentNear(getName(), getDistanceFromStart(), bestEffortType, bestEffortTime);
            // mShowSegmentName is flipped by refreshView() at most once every 3 seconds, so
            // repeated refreshes make the banner alternate how it presents the name.
            v.showName(mShowSegmentName);
        }

        /**
         * The row is drawn dark while it is the selected item.
         */
        protected boolean isDark() {
            return isItemSelected(this);
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }
    }

    /**
     * Read by every nearby banner and flipped in refreshView().
     */
    private boolean mShowSegmentName = true;

    /**
     * Zero means the toggle timer has not been seeded; the first refreshView() call seeds it.
     */
    private long mLastToggleTimeMs = 0L;

    //*************************************************************************************************
    // DAO Segments
    //*************************************************************************************************

    private class SegmentDaoItem extends BMenuItem {

        /**
         * The database record whose name and KOM/PR times the row draws.
         */
        @NonNull
        private final StdSegmentDao segment;

        private SegmentDaoItem(@NonNull StdSegmentDao segment) {
            this.segment = segment;
        }

        @Override
        protected void populateView(@NonNull View view) {
            // This cast holds because createView() always builds a SegmentItemView for this item.
            SegmentItemView segmentItemView = (SegmentItemView) view;
            segmentItemView.setValues(segment);
        }

        @Override
        @NonNull
        protected View createView(@NonNull Context context) {
            SegmentItemView view = new SegmentItemView(context);
            populateView(view);
            return view;
        }
    }

    /**
     * Draws a stored segment: its name on top, with up to three title/value effort columns below.
     * The row height is chosen from whether the name fits on one line.
     */
    private static class SegmentItemView extends View {

        /**
         * Replaced by setValues() with 90 for a one-line name or 116 for a two-line name.
         * onMeasure() uses it as the exact height.
         */
        private int mHeight = 120;

        @NonNull
        private final BBounds mDividerBounds = new BBounds();

        @NonNull
        private final Paint mDividerPaint = new Paint();

        @NonNull
        private final BTextPaint mName = new BTextPaint(3, 4);

        /**
         * A 230 by 35 box used only to test whether the name fits on a single line at size 18.
         */
        @NonNull
        private final BBounds mNameTestBounds = new BBounds().set(0, 0, 230, 35);

        @NonNull
        private final BTextPaint mGoalLeftTitle = new BTextPaint(2, 5)
                .setFixedTextSize(16);

        @NonNull
        private final BTextPaint mGoalCenterTitle = new BTextPaint(2, 5)
                .setFixedTextSize(16);

        @NonNull
        private final BTextPaint mGoalRightTitle = new BTextPaint(2, 5)
                .setFixedTextSize(16);

        @NonNull
        private final BTextPaint mGoalLeftValue = new BTextPaint(1, 5)
                .setMaxTextSize(26);

        @NonNull
        private final BTextPaint mGoalCenterValue = new BTextPaint(1, 5)
                .setMaxTextSize(26);

        @NonNull
        private final BTextPaint mGoalRightValue = new BTextPaint(1, 5)
                .setMaxTextSize(26);

        /**
         * These arrays let setValues() fill columns left to right by index, whichever efforts
         * exist.
         */
        @NonNull
        final BTextPaint[] mTitles = new BTextPaint[]{mGoalLeftTitle, mGoalCenterTitle, mGoalRightTitle};

        @NonNull
        final BTextPaint[] mValues = new BTextPaint[]{mGoalLeftValue, mGoalCenterValue, mGoalRightValue};

        public SegmentItemView(Context context) {
            super(context);

            mDividerPaint.setStyle(Paint.Style.STROKE);
            mDividerPaint.setStrokeWidth(1);
            mDividerPaint.setColor(Color.BLACK);
        }

        void setValues(@NonNull StdSegmentDao segment) {
            final StdFormatter formatter = StdFormatter.get();

            final String segmentName = segment.getName();

            Context context = getContext();

            // The size is fixed at 18 before the fit test, so the test measures the single-line
            // layout.
            mName.setFixedTextSize(18);
            mName.setText(segmentName);

            boolean nameWillFit = mNameTestBounds.doesFitTextSL(mName, segmentName);

            // Captured before the mode changes, so invalidate() is called only when the row
            // switches between one and two lines.
            boolean wasMultiline = mName.isMultiline();

            // If the name does not fit, it wraps to two lines with text up to size 26 and a taller
            // row. If it fits, it stays on one line at size 18.
            if (!nameWillFit) {
                mHeight = 116;
                mName.setMultiline(2);
                mName.setMaxTextSize(26);
                if (!wasMultiline) {
                    invalidate();
                }
            } else {
                mHeight = 90;
                mName.setSingleLine();
                mName.setFixedTextSize(18);
                if (wasMultiline) {
                    invalidate();
                }
            }

            // Only positive times count as present. KOM takes the first free column, then PR. For
            // example, with KOM 0 and PR 300 s, the left column shows PR at 300000 ms and the
            // centre and right columns are cleared.
            int komTimeSec = segment.getEffortTimeSec(StdSegmentEffortType.KOM);
            int prTimeSec = segment.getEffortTimeSec(StdSegmentEffortType.PR);

            int nIdx = 0;
            if (komTimeSec > 0) {
                mTitles[nIdx].setText(StdSegmentEffortType.KOM.getString(context));
                // Seconds are converted to milliseconds for fmtDuration(). The right column is
                // never filled here, because at most two efforts are written.
                mValues[nIdx].setText(formatter.fmtDuration(komTimeSec * 1000));
                nIdx++;
            }
            if (prTimeSec > 0) {
                mTitles[nIdx].setText(StdSegmentEffortType.PR.getString(context));
                mValues[nIdx].setText(formatter.fmtDuration(prTimeSec * 1000));
                nIdx++;
            }
            // Columns not filled this time are cleared, so a reused view never shows values from a
            // previous segment.
            for (int i = nIdx; i < 3; i++) {
                mTitles[i].setText(null);
                mValues[i].setText(null);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width follows the parent's spec; the height is always mHeight, whatever the
            // height spec says.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // A multiline name is taller, pushing the goals further down
            boolean nameIsMultiline = mName.isMultiline();
            // Effort captions start right under the name: at 35 for one line, at 61 for two lines.
            // Values sit 16 pixels below the captions.
            int nameTop = nameIsMultiline ? 5 : 0;
            int nameHeight = nameIsMultiline ? 61 : 35;

            int goal1CaptionTop = nameHeight;
            int goal1StatTop = goal1CaptionTop + 16;

            final int width = canvas.getWidth();

            // The columns are 70 wide. For a width of 240, the left column spans 13 to 83, the
            // centre 89 to 159 and the right 165 to 235.
            final int goal2CaptionLeft = width / 2 - 35 + 4;
            final int goal3CaptionLeft = width - 5 - 70;


            // The name box spans the canvas width, inset 5 pixels on each side.
            mName.getBounds()
                    .set(canvas)
                    .setT(nameTop)
                    .setH(nameHeight, false)
                    .addPadd(5, 0, 5, 0)
                    .drawText(canvas, mName);

            mGoalLeftTitle.getBounds()
                    .set(13, goal1CaptionTop, 70, 16)
                    .drawText(canvas, mGoalLeftTitle);
            mGoalCenterTitle.getBounds()
                    .set(goal2CaptionLeft, goal1CaptionTop, 70, 16)
                    .drawText(canvas, mGoalCenterTitle);
            mGoalRightTitle.getBounds()
                    .set(goal3CaptionLeft, goal1CaptionTop, 70, 16)
                    .drawText(canvas, mGoalRightTitle);

            mGoalLeftValue.getBounds()
                    .set(13, goal1StatTop, 70, 35)
                    .drawText(canvas, mGoalLeftValue);
            mGoalCenterValue.getBounds()
                    .set(goal2CaptionLeft, goal1StatTop, 70, 35)
                    .drawText(canvas, mGoalCenterValue);
            mGoalRightValue.getBounds()
                    .set(goal3CaptionLeft, goal1StatTop, 70, 35)
                    .drawText(canvas, mGoalRightValue);

            // A one-pixel line on the last row of the view, inset 5 pixels on each side.
            mDividerBounds.set(canvas)
                    .setT(mHeight - 1)
                    .addPadd(5, 0, 5, 0)
                    .drawRect(canvas, mDividerPaint);
        }
    }

    //*************************************************************************************************
    // Segment Results
    //*************************************************************************************************

    private class SegmentResultItem extends BMenuItem {

        /**
         * A segment effort result. Its segment details are looked up from the database each time
         * the row is populated.
         */
        @NonNull
        private final StdSegmentResult mResult;

        private final boolean mShowDivider;

        SegmentResultItem(@NonNull StdSegmentResult result, boolean showDivider) {
            mResult = result;
            mShowDivider = showDivider;
        }

        @NonNull
        @Override
        protected final View createView(@NonNull Context context) {
            // The divider flag given here is replaced by the one setValues() receives from
            // populateView().
            SegmentResultItemView v = new SegmentResultItemView(context, true);
            populateView(v);
            return v;
        }

        @Override
        protected void populateView(@NonNull View view) {
            SegmentResultItemView v = (SegmentResultItemView) view;

            final StdDatabase db = StdDatabaseManager.db();
            final StdSegmentId segmentId = mResult.getSegmentId();
            // The segment is re-queried on every populate. If it is missing, the error is logged
            // and the view keeps whatever it showed before.
            final StdSegment segment = StdSegmentDao.queryStdSegment(db, segmentId);
            if (segment == null) {
                L.e("setValues segment not found", segmentId);
                return;
            }

            // If the effort earned an achievement, that type is shown as the target with its
            // stored time. Otherwise the target is the next effort still faster than this time, if
            // there is one.
            StdSegmentEffortType achievement = segment.getAchievement(mResult.getEffortTime());

            StdSegmentEffortType nextBestEffortType = achievement != null ? achievement
                    : getNextBestEffortType(mResult.getEffortTime(), segment);

            // The target time is the segment's stored time for the chosen type, or null when no
            // type was chosen.
            TimePeriod nextBestEffortTime = nextBestEffortType != null ? TimePeriod.fromSeconds(segment.getEffortTimeSec(nextBestEffortType)) : null;

            v.setValues(segment.getName(),
                    mResult.getEffortTime(),
                    achievement,
                    nextBestEffortType, nextBestEffortTime,
                    mShowDivider
            );
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }


    }

    /**
     * Draws a completed result on a white background. The name is at the top, the effort time at
     * the lower left with an optional achievement icon after it, and the target title and time at
     * the right.
     */
    private static class SegmentResultItemView extends View {

        @NonNull
        private final BBounds mDividerBounds = new BBounds();

        /**
         * Set to 106 for a name of up to 13 characters and 124 for a longer one. The lower 70
         * pixels keep the same layout at both heights.
         */
        private int mHeight = 106;

        @NonNull
        private final Paint mDividerPaint = new Paint();

        @NonNull
        private final BTextPaint mNamePaint = new BTextPaint(2, 4)
                .setMinTextSize(20)
                .setMaxTextSize(24);

        @NonNull
        private final BTextPaint mEffortTimePaint = new BTextPaint(1, 1);

        @NonNull
        private final BTextPaint mTargetTitlePaint = new BTextPaint(2, 5)
                .setMaxTextSize(16);

        @NonNull
        private final BTextPaint mTargetTimePaint = new BTextPaint(1, 5);

        @Nullable
        private BDrawable mIconDrawable;

        private boolean mShowDivider;

        SegmentResultItemView(@NonNull Context context, boolean showDivider) {
            super(context);

            setBackgroundColor(Color.WHITE);

            mNamePaint.setBlack();
            mEffortTimePaint.setBlack();

            mDividerPaint.setStyle(Paint.Style.STROKE);
            mDividerPaint.setStrokeWidth(1);
            mDividerPaint.setColor(Color.BLACK);

            mShowDivider = showDivider;
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            final int width = canvas.getWidth();

            // The effort time may use up to 60% of the width; the target column starts at 75%.
            final int effortLeft = (int) (0.6 * width);
            final int targetLeft = (int) (0.75 * width);

            // For a height of 106: effortTop is 36, the name's bottom padding is 70, effortTimeTop
            // is 48, targetTimeTop is 48 + 23.2 truncated to 71, and the title's bottom padding is
            // 35. For a height of 124, the same numbers shift down by 18.
            final int effortTop = mHeight - 70;

            final int effortTimeOfsetY = 12;

            final int effortBottom = 8;

            final int nameTop = 8;
            final int nameBottom = mHeight - effortTop;

            final int effortTimeTop = effortTop + effortTimeOfsetY;

            final int targetTitleTop = effortTimeTop;
            final int targetTimeTop = (int) (effortTimeTop + (mHeight - effortTimeTop) * 0.4);

            final int targetTitleBottom = mHeight - targetTimeTop;

            final String time0 = mEffortTimePaint.getText();

            BTextPaint effortTimePaint = mEffortTimePaint;

            // Null text becomes an empty string, so the fit step always measures a non-null value.
            String time = time0 == null ? "" : time0;

            mNamePaint.getBounds()
                    .set(canvas)
                    .addPadd(5, nameTop, 5, nameBottom);

            // The effort time is fitted on a single line into a box from x=5 up to 60% of the
            // width. The right padding is width minus effortLeft.
            effortTimePaint.getBounds()
                    .set(canvas)
                    .addPadd(5, effortTimeTop, width - effortLeft, effortBottom)
                    .fitTextSL(effortTimePaint, time);

            mTargetTitlePaint.getBounds()
                    .set(canvas)
                    .addPadd(targetLeft, targetTitleTop, 5, targetTitleBottom);

            mTargetTimePaint.getBounds()
                    .set(canvas)
                    .addPadd(targetLeft, targetTimeTop, 5, effortBottom);

            // Finalize text
            mNamePaint.draw(canvas);
            effortTimePaint.draw(canvas);

            mTargetTitlePaint.draw(canvas);
            mTargetTimePaint.draw(canvas);

            if (mIconDrawable != null) {
                // The icon's top and 33-pixel size come from setValues(). Here only its left edge
                // moves, to 7 pixels past the measured effort-text width.
                mIconDrawable.getBounds()
                        .setL(effortTimePaint.getBounds().tw() + 5 + 2, false);
                mIconDrawable.draw(canvas);
            }

            // The divider is skipped for the row built from index 0 of the results list.
            if (mShowDivider) {
                mDividerBounds.set(canvas)
                        .setT(mHeight - 1)
                        .addPadd(5, 0, 5, 0)
                        .drawRect(canvas, mDividerPaint);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
        }

        /**
         * Stores all display values and picks the row height. The view is then invalidated so the
         * next draw uses the new layout.
         */
        void setValues(@NonNull String name,
                       @NonNull TimePeriod effortTime,
                       @Nullable StdSegmentEffortType effortType,
                       @Nullable StdSegmentEffortType nextBestEffortType,
                       @Nullable TimePeriod nextBestEffortTime,
                       boolean showDivider) {
            final StdFormatter formatter = StdFormatter.get();

            mShowDivider = showDivider;

            mNamePaint.setText(name);

            // The length test counts characters, not rendered width. A 16-character name such as
            // "Hill Climb North" wraps to two lines and takes the 124 height.
            if (name.length() > 13) {
                mNamePaint.setMultiline(2);
                mHeight = 124;
            } else {
                mNamePaint.setSingleLine();
                mHeight = 106;
            }

            mEffortTimePaint.setText(formatter.fmtDuration(effortTime.asMs()));

            Context context = getContext();

            // Target texts are set only when both the type and the time exist and a context is
            // available; otherwise both are cleared together.
            if (nextBestEffortType != null && nextBestEffortTime != null && context != null) {
                mTargetTitlePaint.setText(nextBestEffortType.getString(context));
                mTargetTimePaint.setText(formatter.fmtDuration(nextBestEffortTime.asMs()));
            } else {
                mTargetTitlePaint.setText(null);
                mTargetTimePaint.setText(null);
            }

            if (effortType != null && context != null) {
                Resources resources = context.getResources();

                // The icon bitmap is decoded again on every call. It is placed 41 pixels above the
                // bottom, so its top is 65 at height 106 and 83 at height 124.
                Bitmap icon = BitmapFactory.decodeResource(resources,
                        BSegmentsResources.getSegmentsEffortTypeIcon(effortType, false));

                mIconDrawable = new BDrawable(new BitmapDrawable(resources, icon));
                mIconDrawable.getBounds()
                        .set(0, mHeight - 41, 33, 33);
                mIconDrawable.setInverted(false);
            } else {
                mIconDrawable = null;
            }

            this.invalidate();
        }
    }

    //*************************************************************************************************
    // Creation
    //*************************************************************************************************

    @NonNull
    public static BSegmentListFragment newInstance() {
        return new BSegmentListFragment();
    }

    /**
     * Holds the three lists behind the ML lock. Their contents change only inside reload(), which
     * clears all three before refilling.
     */
    private static class MustLock {
        @NonNull
        final List<StdSegmentDao> allSegments = new ArrayList<>();

        @NonNull
        final List<StdSegmentNearby> nearbySegments = new ArrayList<>();

        @NonNull
        final List<StdSegmentResult> segmentResults = new ArrayList<>();
    }

    @NonNull
    private static final Logger L = new Logger("BSegmentListFragment");

    @NonNull
    private final MustLock ML = new MustLock();

    @Override
    public void onStart() {
        super.onStart();
        // Loads the current state before the listeners start. Events missed while the page was
        // stopped are therefore picked up by this full reload.
        reload();

        Activity activity = getActivity();

        // Every listener is started with the hosting activity here and stopped in onStop(), so
        // callbacks run only between these two lifecycle points.
        mStdSegmentManagerListener.start(activity);
        mStdSessionManagerListener.start(activity);
        mSyncManagerListener.start(activity);
        mStdSegmentDaoListener.start(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        mStdSegmentManagerListener.stop();
        mStdSessionManagerListener.stop();
        mSyncManagerListener.stop();
        mStdSegmentDaoListener.stop();
    }

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.SEGMENT_LIST, 0);
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    public void refreshView(@Nullable final String reason) {
        // The first call only seeds the timer. Later calls flip mShowSegmentName once more than
        // 3000 ms have passed since the last flip. Seeded at 0, a refresh at 2500 does nothing,
        // one at 3100 flips and resets the timer, and the next flip needs a refresh after 6100.
        final long now = TimeInstant.nowMs();
        if (mLastToggleTimeMs == 0) {
            mLastToggleTimeMs = TimeInstant.nowMs();
        }

        if (now - mLastToggleTimeMs > 3000) {
            mLastToggleTimeMs = now;
            mShowSegmentName = !mShowSegmentName;
        }

        super.refreshView(reason);

        refreshBannerNotif();
    }

    //*************************************************************************************************
    // Impl
    //*************************************************************************************************

    @Override
    protected int getLayoutId() {
        return R.layout.segment_list_page;
    }

    @Override
    protected boolean isLeftFooterBack() {
        return false;
    }

    @Override
    protected boolean isMenuSelectable() {
        return false;
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    @Override
    protected void refreshItems(boolean recreateItems, @NonNull String logTag) {
        synchronized (ML) {
            // Nearby segments are sorted nearest first before each item refresh. The difference is
            // truncated to int, so segments less than a metre apart compare as equal; 10.4 m and
            // 10.9 m give (int)(-0.5), which is 0.
            Collections.sort(ML.nearbySegments, new Comparator<StdSegmentNearby>() {
                @Override
                public int compare(@NonNull StdSegmentNearby o1, @NonNull StdSegmentNearby o2) {
                    return (int) (o1.getDistanceM() - o2.getDistanceM());
                }
            });
        }

        // The superclass runs after the sort, so NearbySegmentItem indices refer to the sorted
        // order.
        super.refreshItems(recreateItems, logTag);
    }

    /**
     * A full rebuild of the lists. A live session fills only the nearby list, otherwise only the
     * stored-segment list, and completed results are always loaded. refreshItems() is called while
     * ML is held; it locks ML again, which Java's reentrant monitors allow.
     */
    protected void reload() {
        final BSegmentManager segmentManager = BSegmentManager.get();
        synchronized (ML) {
            ML.allSegments.clear();
            ML.nearbySegments.clear();
            ML.segmentResults.clear();

            if (StdSessionManager.get().isLive()) {
                ML.nearbySegments.addAll(segmentManager.getNearbySegments(false));
            } else {
                ML.allSegments.addAll(StdSegmentDao.queryAll());
                // Stored segments are ordered by starred date, newest first, by comparing o2
                // against o1.
                Collections.sort(ML.allSegments, new Comparator<StdSegmentDao>() {
                    @Override
                    public int compare(@NonNull StdSegmentDao o1, @NonNull StdSegmentDao o2) {
                        return o2.getStarredDate().compareTo(o1.getStarredDate());
                    }
                });
            }

            // Want most recent first
            ML.segmentResults.addAll(segmentManager.getSegmentResults());

            L.i("reload", ML.nearbySegments.size(), "nearby", ML.segmentResults.size(), "completed");

            refreshItems(true, "reload");
        }
    }

    //*************************************************************************************************
    // Listeners
    //*************************************************************************************************

    private final StdSegmentManager.Listener mStdSegmentManagerListener = new StdSegmentManager.Listener() {

        // Every segment manager event triggers a full reload rather than an incremental update.
        @Override
        protected void onNearbySegmentsUpdated() {
            L.i("<< StdSegmentManager onNearbySegmentsUpdated");
            reload();
        }

        @Override
        protected void onSegmentStarted(@NonNull StdSegmentId segmentId) {
            L.i("<< StdSegmentManager onSegmentStarted", segmentId);
            reload();
        }

        @Override
        protected void onSegmentCompleted(@NonNull StdSegmentResult result) {
            L.i("<< StdSegmentManager onSegmentCompleted", result);
            reload();
        }
    };

    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId,
                                      @NonNull StdSessionManager.Event event,
                                      @Nullable String intentTag) {
            L.i("<< StdSessionManager onSessionEvent", event);
            // Only session start and stop change which list is shown, so only those two events
            // reload; all other events are ignored.
            switch (event) {
                case START:
                case STOP:
                    reload();
                    break;
            }
        }
    };


    @NonNull
    private final StdSegmentSyncManager.Listener mSyncManagerListener = new StdSegmentSyncManager.Listener() {

        @Override
        protected void onSyncComplete() {
            L.i("<< StdSegmentSyncManager onSyncComplete");
            // A finished sync may change the stored segments, the sync status text and the
            // empty-list message, all of which a reload rebuilds.
            reload();
        }
    };

    private final StdSegmentDao.Listener mStdSegmentDaoListener = new StdSegmentDao.Listener() {
        @Override
        protected void onCommit(@NonNull StdSegmentId id) {
            // Any committed change to a stored segment reloads the whole page.
            L.i("<< StdSegmentDao onChanged", id);
            reload();
        }
    };

    /**
     * Picks the first effort type whose stored time this duration still beats, checking KOM before
     * PR. With KOM at 300 s and PR at 360 s: 290 gives KOM, 330 gives PR, 400 gives null. A stored
     * time of 0 can never be beaten, so a missing KOM falls through to PR.
     */
    @Nullable
    private static StdSegmentEffortType getNextBestEffortType(@NonNull TimePeriod duration,
                                                              @NonNull StdSegment segment) {
        final double durationS = duration.asSeconds();

        final int komTimeSec = segment.getEffortTimeSec(StdSegmentEffortType.KOM);
        final int prTimeSec = segment.getEffortTimeSec(StdSegmentEffortType.PR);

        if (durationS < komTimeSec) {
            return StdSegmentEffortType.KOM;
        } else if (durationS < prTimeSec) {
            return StdSegmentEffortType.PR;
        } else {
            return null;
        }
    }
}
