/*
 * Callback contract matching a host's lifecycle methods, so helpers can follow creation,
 * visibility, teardown, state saving and low memory without subclassing that host.
 */
package com.ralrevio.support.managers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Receives the lifecycle callbacks of the StdActivity or StdFragment it is added to.
 * onDestroyView is only called by a StdFragment host.
 */
public interface StdLifeCycleListener {

    void onCreate(@Nullable Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroyView();

    void onDestroy();

    void onSaveInstanceState(@NonNull Bundle outState);

    void onLowMemory();
}
