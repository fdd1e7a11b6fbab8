/*
 * Hosts a StdMapView whose settings come from the Intent that opened the screen. create converts
 * the Intent into an arguments Bundle, and once the view is ready, onStdMapViewReady configures it
 * from those arguments.
 */
package com.ralrevio.support.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.support.managers.StdFragment;

/**
 * Base type for a Fragment that displays a map.
 */
public class StdMapFragment extends StdFragment {

    @Override
    protected void onStdMapViewReady(@NonNull StdMapView stdMapView) {
        // Relies on the Bundle that create stored; a fragment built without create has no such
        // arguments.
        stdMapView.configure(getArgumentsNonNull());
    }

    @Override
    @Nullable
    protected StdMapView onStdMapViewCreate() {
        return new StdMapView(getActivityNonNull()).setLogTag("StdMapFragment");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // No layout is inflated; the map view itself is the fragment's content.
        return getStdMapView();
    }

    @NonNull
    public static StdMapFragment create(@NonNull Intent intent) {
        StdMapFragment stdMapFragment = new StdMapFragment();
        stdMapFragment.setArguments(StdMapView.createBundle(intent));
        return stdMapFragment;
    }
}
