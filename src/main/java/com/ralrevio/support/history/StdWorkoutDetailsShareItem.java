/*
 * A horizontal row showing one share site's icon and name, with progress and done indicators that
 * follow the site's upload state. Its children come from an inflated layout in init, which every
 * constructor calls before any setter can touch them. setShareSiteType and setUploadState each
 * store their value and then call refreshView, and getView hands this same instance to the
 * floating menu.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevio.support.R;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadState;
import com.ralrevio.support.view.StdFloatingMenuButton;

/**
 * #STD /Share/
 *
 * One item in the list of available sites for sharing. Add to your ListView/LinearLayout etc.
 */
public class StdWorkoutDetailsShareItem extends LinearLayout implements StdFloatingMenuButton.StdFloatingMenuOption {

    @NonNull
    private ShareSiteType mShareSiteType = ShareSiteType.STRAVA;

    @NonNull
    private ShareSiteUploadState mUploadState = ShareSiteUploadState.NOT_UPLOADED;

    private TextView mTextView;

    private ImageView mIcon;

    private View mProgress;

    private View mDone;

    public StdWorkoutDetailsShareItem(@NonNull Context context) {
        super(context);
        init(context);
    }

    public StdWorkoutDetailsShareItem(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StdWorkoutDetailsShareItem(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    @NonNull
    public View getView(@NonNull Context context, ViewGroup parent) {
        // The menu receives this existing view rather than a new one, so the same item is not
        // meant to be added to two parents.
        return this;
    }


    @NonNull
    public ShareSiteType getShareSiteType() {
        return mShareSiteType;
    }

    public void setShareSiteType(@NonNull ShareSiteType shareSiteType) {
        mShareSiteType = shareSiteType;

        // The child views are looked up in init, so this needs a constructor to have completed;
        // the type default of STRAVA is not shown on screen until this setter is called.
        mIcon.setImageResource(shareSiteType.getIconId());
        mTextView.setText(shareSiteType.getNameId());

        refreshView();
    }

    @NonNull
    public ShareSiteUploadState getUploadState() {
        return mUploadState;
    }

    public void setUploadState(@NonNull ShareSiteUploadState uploadState) {
        mUploadState = uploadState;
        refreshView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    private void init(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.std_workout_details_share_item, this, true);

        // Gravity END pushes the row's children to the end edge.
        setGravity(Gravity.END);
        setOrientation(LinearLayout.HORIZONTAL);

        mTextView = (TextView) findViewById(R.id.swdsi_text);
        mIcon = (ImageView) findViewById(R.id.swdsi_icon);
        mProgress = findViewById(R.id.swdsi_progress);
        mDone = findViewById(R.id.swdsi_done);
    }

    private void refreshView() {
        // Queued and uploading dim the icon to 40% and show the progress view; unknown and not
        // uploaded show a plain icon; uploaded shows the done mark. INVISIBLE rather than GONE
        // keeps the row's width steady as the state changes.
        switch(mUploadState) {
            case QUEUED:
            case UPLOADING:
                mIcon.setAlpha(.4f);
                mDone.setVisibility(View.INVISIBLE);
                mProgress.setVisibility(View.VISIBLE);
                break;
            case UNKNOWN:
            case NOT_UPLOADED:
                mIcon.setAlpha(1.0f);
                mDone.setVisibility(View.INVISIBLE);
                mProgress.setVisibility(View.INVISIBLE);
                break;
            case UPLOADED:
                mIcon.setAlpha(1.0f);
                mDone.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public String toString() {
        return "StdWorkoutDetailsShareItem [ " + mShareSiteType + " " + mUploadState + "]";
    }
}
