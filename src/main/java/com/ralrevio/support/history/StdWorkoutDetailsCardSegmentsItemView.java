/*
 * Shows one segment effort as a row inside a RelativeLayout: a name line, an HTML line of times
 * with each value in red, a launch icon and a trophy icon. Each constructor creates the ViewHelper
 * and then calls init, which inflates the row layout into this view, so refreshView only works on
 * a constructed view. refreshView fills every child on each call. When authorised, the trophy
 * comes from the kom or pr rank. Otherwise it comes from comparing the effort time against the pr,
 * kom and custom target times.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevio.common.log.ToString;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.view.ViewHelper;

/**
 * Displays A Strava Segment Effort
 */
public class StdWorkoutDetailsCardSegmentsItemView extends RelativeLayout {

    /**
     * Looks up children of this view by id; they exist only after init has inflated the layout.
     */
    @NonNull
    private final ViewHelper mViewHelper;

    public StdWorkoutDetailsCardSegmentsItemView(Context context) {
        super(context);
        mViewHelper = new ViewHelper(this);
        init(null, 0);
    }

    public StdWorkoutDetailsCardSegmentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewHelper = new ViewHelper(this);
        init(attrs, 0);
    }

    public StdWorkoutDetailsCardSegmentsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mViewHelper = new ViewHelper(this);
        init(attrs, defStyle);
    }

    //******************************************************************
    // API
    //******************************************************************

    public void refreshView(@NonNull String name,
                            boolean isStravaAuthorised,
                            int effort,
                            @Nullable Integer kom,
                            @Nullable Integer pr,
                            @Nullable Integer prTime,
                            @Nullable Integer komTime,
                            @Nullable Integer customTime) {

        // When authorised, the launch icon shows and the whole row becomes clickable. Otherwise
        // the icon is hidden and clicks are turned off.
        if (isStravaAuthorised) {
            mViewHelper.setVisible(R.id.swdcsegiv_launch_strava);
            setClickable(true);
        } else {
            mViewHelper.setInvisible(R.id.swdcsegiv_launch_strava);
            setClickable(false);
        }

        mViewHelper.setText(R.id.swdcsegiv_line1, name);
        
        // Builds an HTML string of "label value " parts, with each value wrapped in a red font
        // tag. The effort part is always present, and each optional part is skipped when its time
        // is null. Double spaces are collapsed and the end trimmed before Html.fromHtml parses the
        // string into spannable text.
        StringBuilder sb = new StringBuilder();
        
        StdFormatter stdFormatter = StdFormatter.get();
        Context context = getContext();
        
        {
            // Add time
            String strEffort = stdFormatter.fmtDuration(effort * 1000);
            // All times arrive in the same unit as effort and are multiplied by 1000 before
            // fmtDuration, so an effort of 95 is passed as 95000.
            sb.append(ToString.fromStrOrId(context, R.string.history_segment_card_time));
            sb.append(" ");
            sb.append("<font color='red'>");
            sb.append(strEffort);
            sb.append("</font>");
            sb.append(" ");
        }
        
        if (prTime != null) {
            // Add pr
            String strPr = stdFormatter.fmtDuration(prTime * 1000);
            sb.append(ToString.fromStrOrId(context, R.string.history_segment_card_pr));
            sb.append(" ");
            sb.append("<font color='red'>");
            sb.append(strPr);
            sb.append("</font>");
            sb.append(" ");
        }
        
        if (komTime != null) {
            // Add kom/qom
            String strKom = stdFormatter.fmtDuration(komTime * 1000);
            // The label is chosen from the user's sex setting in StdCfgManager, while the time
            // shown is the same either way.
            if (StdCfgManager.get().isUserMale()) {
                sb.append(ToString.fromStrOrId(context, R.string.history_segment_card_kom));
            } else {
                sb.append(ToString.fromStrOrId(context, R.string.history_segment_card_qom));
            }
            sb.append(" ");
            sb.append("<font color='red'>");
            sb.append(strKom);
            sb.append("</font>");
            sb.append(" ");
        }
        
        if (customTime != null) {
            // Add custom goal
            String strCustom = stdFormatter.fmtDuration(customTime * 1000);
            sb.append(ToString.fromStrOrId(context, R.string.history_segment_card_custom));
            sb.append(" ");
            sb.append("<font color='red'>");
            sb.append(strCustom);
            sb.append("</font>");
            sb.append(" ");
        }

        ((TextView) mViewHelper.findNonNull(R.id.swdcsegiv_line2)).setText(Html.fromHtml(sb.toString().replaceAll("  ", " ").trim()),
                                                                           TextView.BufferType.SPANNABLE);

        // The trophy is reset on every call, so a previous icon never lingers; setImageResource(0)
        // clears it.
        ImageView iv = (ImageView)mViewHelper.findNonNull(R.id.swdcsegiv_trophy_icon);

        // A kom rank takes precedence over a pr rank. A rank outside the mapped ranges yields 0,
        // which leaves no icon.
        if (isStravaAuthorised) {
            if (kom != null) {
                iv.setImageResource(getKomTrophy(kom));
            } else if (pr != null) {
                iv.setImageResource(getPrTrophy(pr));
            } else {
                iv.setImageResource(0);
            }
        } else {
            // All comparisons are strict, so matching a target exactly earns nothing. The custom
            // goal wins first only when it is faster than the kom time and was beaten: effort 290,
            // custom 295, kom 300 gives the custom goal icon. With custom 310 instead, the kom
            // icon wins. With effort 305, custom 310 and kom 300, the third branch gives the
            // custom goal icon.
            if ( (customTime != null) && (komTime != null) && (customTime < komTime) && (effort < customTime)) {
                iv.setImageResource(R.drawable.ic_strava_customgoal);
            } else if ( (komTime != null) && (effort < komTime)) {
                iv.setImageResource(R.drawable.ic_strava_kom_1);
            } else if ( (customTime != null) && (effort < customTime)) {
                iv.setImageResource(R.drawable.ic_strava_customgoal);
            } else if ( (prTime != null) && (effort < prTime)) {
                iv.setImageResource(R.drawable.ic_strava_pr_1);
            } else {
                iv.setImageResource(0);
            }
        }
    }


    //******************************************************************
    // Implementation
    //******************************************************************

    private void init(@SuppressWarnings("unused") AttributeSet attrs, @SuppressWarnings("unused") int defStyle) {
        // The layout is attached to this view as its root, so its children become this view's
        // children; attrs and defStyle are not read.
        LayoutInflater.from(getContext()).inflate(R.layout.std_workout_details_card_segments_item_view,
                this, true);
    }

    /**
     * Maps ranks 1 to 10 to their drawables; any other rank, including 0 or negatives, returns 0
     * for no image.
     */
    private static int getKomTrophy(int kom) {
        switch (kom) {
            case 1: return R.drawable.ic_strava_kom_1;
            case 2: return R.drawable.ic_strava_kom_2;
            case 3: return R.drawable.ic_strava_kom_3;
            case 4: return R.drawable.ic_strava_kom_4;
            case 5: return R.drawable.ic_strava_kom_5;
            case 6: return R.drawable.ic_strava_kom_6;
            case 7: return R.drawable.ic_strava_kom_7;
            case 8: return R.drawable.ic_strava_kom_8;
            case 9: return R.drawable.ic_strava_kom_9;
            case 10: return R.drawable.ic_strava_kom_10;
            default: return 0;
        }
    }

    /**
     * Only ranks 1 to 3 have drawables; every other rank returns 0.
     */
    private static int getPrTrophy(int pr) {
        switch (pr) {
            case 1: return R.drawable.ic_strava_pr_1;
            case 2: return R.drawable.ic_strava_pr_2;
            case 3: return R.drawable.ic_strava_pr_3;
            default: return 0;
        }
    }

}
