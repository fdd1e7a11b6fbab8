/*
 * Holds one permission's name and the state of its request, and turns state changes into
 * callbacks. notifyStateChange, callable only from this package, stores the new state and calls
 * onStateChange, then onPermissionGranted for PERMITTED or onPermissionDenied for NOT_PERMITTED.
 * Only onPermissionGranted is abstract.
 */
package com.ralrevio.support.managers;

import android.support.annotation.NonNull;

/**
 * Helper class to handle a permission request.
 *
 */
public abstract class StdPermissionRequest {

    public enum StdPermissionRequestState {
        /** Permission not yet requested. */
        NOT_REQUESTED,

        /** Permission request has issued and is awaiting a response. */
        REQUESTING,

        /**
         * Set once the permission has been granted, and triggers onPermissionGranted.
         */
        PERMITTED,

        /**
         * Set once the permission has been refused, and triggers onPermissionDenied.
         */
        NOT_PERMITTED
    }

    @NonNull
    private final String permission;

    @NonNull
    private StdPermissionRequestState state = StdPermissionRequestState.NOT_REQUESTED;

    public StdPermissionRequest(@NonNull String permission) {
        this.permission = permission;
    }

    @NonNull
    public final String getPermission() {
        return permission;
    }

    @NonNull
    public StdPermissionRequestState getState() {
        return state;
    }

    final void notifyStateChange(@NonNull StdPermissionRequestState state) {
        // The state is stored before the hooks run, so getState inside them returns the new value;
        // passing the same state again calls the hooks again.
        this.state = state;
        onStateChange(state);
        switch (state) {
            case PERMITTED:
                onPermissionGranted();
                break;
            case NOT_PERMITTED:
                onPermissionDenied();
                break;
            case NOT_REQUESTED:
            case REQUESTING:
            default:
                break;
        }

    }

    protected abstract void onPermissionGranted();

    protected void onPermissionDenied() {

    }

    protected void onStateChange(@NonNull StdPermissionRequestState state) {

    }

    @Override
    public String toString() {
        return "StdPermissionRequest [" + permission + " " + state +"]";
    }

}
