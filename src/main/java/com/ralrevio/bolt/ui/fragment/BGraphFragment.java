/*
 * Adds a graph to a zoomable page, with one user line, one planned line and one grid shared by
 * every graph view it creates. createZoomViews and createBannerZoomViews each inflate six layouts
 * keyed 0 to 5 and pass them to initViews, which gives every view the shared lines and spans and
 * then lets the subclass configure it. The lines are filled lazily: checkInitLines calls the
 * subclass's initLines until one call succeeds, and refreshView asks the subclass to redraw only
 * after that, while invalidateLines forces another init. At the maximum zoom level the up and down
 * buttons go to subclass graph zoom hooks. The zoom mode is kept in preferences created in
 * onCreate, so getZoomMode and setZoomMode need onCreate to have run.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.view.graph.BGraphViewUserPlanned;
import com.ralrevio.bolt.ui.view.graph.BGrid;
import com.ralrevio.bolt.ui.view.graph.BLine;
import com.ralrevio.bolt.ui.view.graph.BPoint;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.ToString;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A zoomable graph.
 */
public abstract class BGraphFragment extends BZoomFragment {

    /**
     * Null until onCreate, where it is opened under the subclass's prefs name.
     */
    private Prefs mPrefs;

    /**
     * The same instance is handed to every graph view, so points added here show in all zoom and
     * banner views.
     */
    @NonNull
    private final BLine mUserLine;

    @NonNull
    private final BLine mPlannedLine;

    @NonNull
    private final BGrid mGrid;

    /**
     * True once initLines succeeds; onCreate and invalidateLines set it back to false.
     */
    private boolean mLinesInitialized;

    public BGraphFragment() {
        mUserLine = new BLine();
        mPlannedLine = new BLine();
        mGrid = new BGrid();
        mLinesInitialized = false;
    }

    /**
     * @return true if lines are/were initialized successfully.
     */
    public boolean checkInitLines() {
        if (mLinesInitialized) return true;

        // The start time lets the log report how long initLines took in milliseconds.
        final long upTimeMs = TimePeriod.upTimeMs();
        // A failed init leaves the flag false, so the next call tries again.
        mLinesInitialized = initLines();

        L().ve(mLinesInitialized, "checkInitLines initLines",
                ToString.ok(mLinesInitialized), "took", TimePeriod.upTimeElapsedMs(upTimeMs), "ms");

        return mLinesInitialized;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new Prefs(getActivityNonNull(), getPrefsName());

        mUserLine.setFillStrokeUser();
        // The lines are styled here, before any graph view draws them.
        mPlannedLine.setFillStrokePlanned(getActivityNonNull());

        // The lines are rebuilt when the fragment is created again.
        mLinesInitialized = false;
    }

    @Override
    public final void onDownButtonPressed() {
        // Only at the maximum zoom level does down go to the graph's own zoom out; any other level
        // keeps the base zoom behaviour.
        if (getZoomLevel() == getMaxZoomLevel()) {
            onGraphZoomOut();
        } else {
            super.onDownButtonPressed();
        }
    }

    @Override
    public final void onUpButtonPressed() {
        if (getZoomLevel() == getMaxZoomLevel()) {
            // If the subclass returns false the base up action runs instead; zoom out has no such
            // fallback.
            if (!onGraphZoomIn()) {
                super.onUpButtonPressed();
            }
        } else {
            super.onUpButtonPressed();
        }
    }

    @Override
    public final void refreshView(@Nullable String rptReason) {
        super.refreshView(rptReason);

        // Lazy init / update graph lines / view

        final BGraphViewUserPlanned graphView = (BGraphViewUserPlanned) getContentContainer().findViewById(R.id.cp_graph);
        // Without a cp_graph view in the container there is nothing to refresh, so this is logged
        // as an error.
        if (graphView == null) {
            L().e("refreshView no graph");
            return;
        }

        // Each refresh retries line init until it works, and until then the graph is not
        // refreshed.
        if (checkInitLines()) {
            refreshGraph(graphView);
        } else {
            L().w("refreshView lines not ready");
        }
    }

    //*********************************************************************************************
    // Abstract
    //*********************************************************************************************


    /**
     * @return the Y span of the graph views.
     */
    protected abstract float getSpanY();

    /**
     * @return the X span of the graph views.
     */
    protected abstract float getSpanX();

    /**
     * @return the SharedPrefs name to which this pager should save its state.
     */
    @NonNull
    protected abstract String getPrefsName();

    /**
     * The user has zoomed in while at the maximum zoom level.
     *
     * @return false if the default zoom in should be performed instead.
     */
    protected abstract boolean onGraphZoomIn();

    /**
     * The user has zoomed out while at the maximum zoom level.
     */
    protected abstract void onGraphZoomOut();

    /**
     * Initializes the user and planned lines.
     *
     * @return true if the lines were initialized successfully.
     */
    protected abstract boolean initLines();

    /**
     * Refreshes the graph view once the lines are initialized.
     */
    protected abstract void refreshGraph(@NonNull BGraphViewUserPlanned graphView);

    /**
     * Initializes a newly created graph view.
     */
    protected abstract void initGraph(@NonNull BGraphViewUserPlanned graphView);

    /**
     * Get the default zoom mode used in this fragment.
     *
     * @return the zoom mode used when none has been saved.
     */
    protected abstract int getDefaultZoomMode();

    //*********************************************************************************************
    // Protected
    //*********************************************************************************************


    @NonNull
    protected BGrid getGrid() {
        return mGrid;
    }

    protected int getUserLineLength() {
        return mUserLine.size();
    }

    protected void addUserLinePoint(@NonNull BPoint point) {
        mUserLine.add(point);
    }

    protected int getPlannedLineLength() {
        return mPlannedLine.size();
    }

    protected float getPlannedLineMaxY() {
        return mPlannedLine.getMaxY();
    }

    @Nullable
    protected BPoint getPlannedPointN() {
        return mPlannedLine.last();
    }

    protected void addPlannedLinePoint(@NonNull BPoint point) {
        mPlannedLine.add(point);
    }

    @Nullable
    protected BPoint getUserPointN() {
        return mUserLine.last();
    }

    protected int getZoomMode() {
        // Falls back to the subclass's default mode when no graphMode has been saved.
        return mPrefs.getInt("graphMode", getDefaultZoomMode());
    }

    protected void setZoomMode(int zoomMode) {
        // Logged only when putInt returns true.
        if (mPrefs.putInt("graphMode", zoomMode)) {
            L().v("setZoomMode", zoomMode);
        }
    }

    protected void initViews(@NonNull Collection<View> views) {

        // The lines are tried before being attached, but the views get the shared lines even if
        // init fails, and later points still show in them.
        checkInitLines();

        for (View view : views) {
            BGraphViewUserPlanned graphView = (BGraphViewUserPlanned) view.findViewById(R.id.cp_graph);
            // A view without cp_graph is skipped with a warning and does not stop the others.
            if (graphView == null) {
                L().w("initViews BGraph not found in view");
                continue;
            }

            graphView.setPlannedLine(mPlannedLine);
            graphView.setUserLine(mUserLine);
            graphView.setYSpan(getSpanY());
            graphView.setXSpan(getSpanX());

            // The subclass hook runs after the lines and spans are set, so it sees a fully wired
            // view.
            initGraph(graphView);
        }
    }

    protected void clearUserLine() {
        L().d("clearUserLine");
        mUserLine.clear();
    }

    protected void clearPlannedLine() {
        L().d("clearPlannedLine");
        mPlannedLine.clear();
    }

    protected void invalidateLines() {
        // The lines are not cleared here; the next checkInitLines call just runs initLines again.
        mLinesInitialized = false;
    }

    //*********************************************************************************************
    // Overrides
    //*********************************************************************************************

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    protected Map<Integer, View> createBannerZoomViews(@NonNull LayoutInflater inflater) {
        // Each of the keys 0 to 5 maps to its own banner layout, and every view is wired the same
        // way, so the map's order does not matter.
        Map<Integer, View> views = new HashMap<>();

        views.put(0, inflater.inflate(R.layout.graph_page_0_banner, null));
        views.put(1, inflater.inflate(R.layout.graph_page_1_banner, null));
        views.put(2, inflater.inflate(R.layout.graph_page_2_banner, null));
        views.put(3, inflater.inflate(R.layout.graph_page_3_banner, null));
        views.put(4, inflater.inflate(R.layout.graph_page_4_banner, null));
        views.put(5, inflater.inflate(R.layout.graph_page_5_banner, null));

        initViews(views.values());

        return views;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    protected Map<Integer, View> createZoomViews(@NonNull LayoutInflater inflater) {
        // This builds the same six-key map as the banner views, using the full page layouts.
        Map<Integer, View> views = new HashMap<>();

        views.put(0, inflater.inflate(R.layout.graph_page_0, null));
        views.put(1, inflater.inflate(R.layout.graph_page_1, null));
        views.put(2, inflater.inflate(R.layout.graph_page_2, null));
        views.put(3, inflater.inflate(R.layout.graph_page_3, null));
        views.put(4, inflater.inflate(R.layout.graph_page_4, null));
        views.put(5, inflater.inflate(R.layout.graph_page_5, null));

        initViews(views.values());

        return views;
    }
}
