/*
 * Workout details card that lists route segments. Segment efforts from the linked Strava activity
 * are preferred and their rows are clickable. When there are none, it falls back to segments
 * computed from the workout's own fit data, shown under a provisional title with no click
 * handling. While the card's data is null, only a loading view is shown.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.share.StravaActivity;
import com.ralrevio.support.share.StravaSegment;
import com.ralrevio.support.share.StravaSegmentEffort;
import com.ralrevio.support.view.StdListViewTitle;
import com.ralrevio.support.view.ViewHelper;

public class StdWorkoutDetailsCardSegments extends StdWorkoutDetailsCard {

    public StdWorkoutDetailsCardSegments(@NonNull StdWorkoutDetailsCard.Parent parent) {
        super(parent, StdWorkoutDetailsCardType.SEGMENTS);
    }

    @Override
    public void populateView(@NonNull View view) {
        Context context = view.getContext();
        ViewHelper vh = new ViewHelper(view);

        final StdWorkoutDetailsCardType cardType = getCardType();
        final StdWorkoutDetailsData data = getData();

        StdListViewTitle listViewTitle = (StdListViewTitle) vh.findNonNull(R.id.swdcseg_title);
        listViewTitle.setIcon(cardType.getIconId());

        LinearLayout list = (LinearLayout) vh.findNonNull(R.id.swdcseg_list);
        View loading = vh.findNonNull(R.id.swdcseg_loading);

        // Rows are cleared on each call so repeated populateView calls do not stack duplicates.
        list.removeAllViews();


        // Returns before the title line is set, so the title text stays as it was until data
        // exists.
        if (data == null) {
            ViewHelper.setGone(list);
            ViewHelper.setVisible(loading);
            return;
        }

        ViewHelper.setGone(loading);
        ViewHelper.setVisible(list);

        int segmentRowCount = 0;

        StravaActivity stravaActivity = data.getStravaActivity();

        if (stravaActivity != null) {
            L.i("populateView mStravaActivity found");

            int len = stravaActivity.getStravaSegmentEffortCount();
            // The count is the number of efforts the activity reports, not the rows actually
            // added, so the fit-data fallback runs only when the activity has no efforts, even if
            // every effort is skipped below.
            segmentRowCount = len;

            for (int i = 0; i < len; ++i) {
                StravaSegmentEffort stravaSegmentEffort = stravaActivity.getStravaSegmentEffort(i);

                final StravaSegment stravaSegment = stravaSegmentEffort.getStravaSegment();
                final String name= stravaSegmentEffort.getName();
                final Integer elapsedTimeSec = stravaSegmentEffort.getElapsedTimeSec();

                // Efforts missing a segment, name or elapsed time are skipped; komRank and prRank
                // may still be null and are passed through.
                if (stravaSegment == null || name == null || elapsedTimeSec == null) {
                    L.e("populateView bad data", stravaSegment, name, elapsedTimeSec);
                    continue;
                }

                StdSegmentId stdSegmentId = stravaSegment.getStdSegmentId();
                StdWorkoutDetailsCardSegmentsItemView itemView = new StdWorkoutDetailsCardSegmentsItemView(context);
                itemView.setOnClickListener(new MyOnClickListener(stravaActivity.getId(), stdSegmentId));
                
                final Integer komRank = stravaSegmentEffort.getKomRank();
                final Integer prRank = stravaSegmentEffort.getPrRank();

                // Strava rows pass true and the two ranks, and leave the three trailing time
                // arguments null. Provisional rows below pass false, null ranks and the three fit
                // times instead.
                itemView.refreshView(name, true, elapsedTimeSec, komRank, prRank, null, null, null);

                L.i("populateView adding", stravaSegment, "komRank=" + komRank, "prRank=" + prRank);
                
                list.addView(itemView);
            }
        }

        if (segmentRowCount == 0) {
            L.i("populateView reverting to provisional");
            listViewTitle.setLine1(R.string.history_card_title_segments_provisional);

            // Each fit time is looked up by the segment's id and may be null. The click listener
            // is cleared so a recycled click target cannot fire.
            for (StdWorkoutDetailsDataSegment segment : data.getFitSegments()) {
                StdWorkoutDetailsCardSegmentsItemView itemView = new StdWorkoutDetailsCardSegmentsItemView(context);
                itemView.setOnClickListener(null);

                Integer prTimeSec = data.getFitPrTimesSec(segment.stdSegmentId);
                Integer komTimeSec = data.getFitKomTimesSec(segment.stdSegmentId);
                Integer customTimeSec = data.getFitCustomTimesSec(segment.stdSegmentId);
                
                itemView.refreshView(segment.name, false, segment.durationSec, null, null, prTimeSec, komTimeSec, customTimeSec);

                L.i("populateView adding", segment, "prTimeSec=" + prTimeSec, "komTimeSec=" + komTimeSec, "customTimeSec=" + customTimeSec);
                
                list.addView(itemView);
            }
        } else {
            listViewTitle.setLine1(R.string.history_card_title_segments);
        }
    }

    private final static @NonNull Logger L = new Logger("StdWorkoutDetailsCardSegments");

    /**
     * Inner, non-static class so it can reach getParent(). It holds the activity id and segment id
     * captured when the row is built and hands both to the parent's onSegmentClick.
     */
    private final class MyOnClickListener implements View.OnClickListener {

        final long mActivityId;
        final @NonNull StdSegmentId mStdSegmentId;

        private MyOnClickListener(long activityId, @NonNull StdSegmentId stdSegmentId) {
            mActivityId = activityId;
            mStdSegmentId = stdSegmentId;
        }

        @Override
        public void onClick(View v) {
            getParent().onSegmentClick(mActivityId, mStdSegmentId);
        }
    }

}
