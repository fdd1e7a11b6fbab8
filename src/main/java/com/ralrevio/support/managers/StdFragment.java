/*
 * Ties an optional StdMapView and a one-second Poller to the fragment lifecycle. onCreate asks the
 * subclass for a map view and creates it; each later lifecycle callback calls super and then the
 * same callback on the map view, and onDestroy releases it. The poller runs only between onResume
 * and onPause and calls onPoll, which in turn polls the map view. The NonNull accessors turn a
 * missing activity, fragment manager or view into an IllegalStateException, and a missing
 * arguments bundle or intent into an empty one.
 */
package com.ralrevio.support.managers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.Toast;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.support.R;
import com.ralrevio.support.map.StdMapView;

/**
 * Base fragment. Polls {@link #onPoll()} every second while resumed, as StdActivity does, and
 * offers the non-null accessors, toasts and permission requests of StdActivity.
 * <p>
 * A subclass that returns a map view from {@link #onStdMapViewCreate()} gets it created in
 * onCreate, driven through this fragment's lifecycle and polled with it.
 * {@link #onStdMapViewReady(StdMapView)} is called once its map is ready.
 */
public abstract class StdFragment extends Fragment {

    private static final Logger L = new Logger("StdFragment");

    @Nullable
    private StdMapView mStdMapView;

    @NonNull
    private final Poller mPoller = new Poller(1000, "StdFragment") {
        @Override
        protected void onPoll() {
            StdFragment.this.onPoll();
        }
    };

    /**
     * Called every second while the fragment is resumed. Overrides call super, which polls the
     * map view.
     */
    protected void onPoll() {
        // The map view is null before onCreate and after onDestroy, so a poll at those times does
        // nothing for the map.
        if (mStdMapView != null) {
            mStdMapView.onPoll();
        }
    }

    /**
     * Override to return a map view owned by this fragment. Null (the default) means no map.
     */
    @Nullable
    protected StdMapView onStdMapViewCreate() {
        // Called once, from onCreate; whatever it returns is owned and driven through the
        // lifecycle by this fragment from then on.
        return null;
    }

    /**
     * Called when the map of the view from {@link #onStdMapViewCreate()} is ready.
     */
    protected void onStdMapViewReady(@NonNull StdMapView stdMapView) {
    }

    /**
     * @return the view from {@link #onStdMapViewCreate()}, null if there is none or before onCreate.
     */
    @Nullable
    protected StdMapView getStdMapView() {
        return mStdMapView;
    }

    @NonNull
    protected Activity getActivityNonNull() {
        Activity activity = getActivity();
        if (activity == null) {
            // Throws rather than returning null, so a late callback after detach fails loudly;
            // getActivityNotFinished or isAttachedWithView can check first.
            throw new IllegalStateException("Fragment " + this + " not attached to an activity");
        }
        return activity;
    }

    /**
     * @return the activity, or null when the fragment is detached or its activity is finishing.
     */
    @Nullable
    protected Activity getActivityNotFinished() {
        Activity activity = getActivity();
        return (activity != null && !activity.isFinishing()) ? activity : null;
    }

    /**
     * An empty Bundle stands in for missing arguments. Changes to it are not stored.
     */
    @NonNull
    protected Bundle getArgumentsNonNull() {
        Bundle arguments = getArguments();
        return arguments != null ? arguments : new Bundle();
    }

    /**
     * The intent of the host activity, an empty Intent if it has none.
     */
    @NonNull
    protected Intent getIntentNonNull() {
        // Throws through getActivityNonNull when detached; only a null intent from an attached
        // activity becomes an empty Intent.
        Intent intent = getActivityNonNull().getIntent();
        return intent != null ? intent : new Intent();
    }

    @NonNull
    protected FragmentManager getFragmentManagerNonNull() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            throw new IllegalStateException("Fragment " + this + " has no FragmentManager");
        }
        return fm;
    }

    /**
     * @return true while the fragment is added to its activity and its view exists, so UI work
     * from a late callback can be skipped otherwise.
     */
    protected boolean isAttachedWithView() {
        return isAdded() && getView() != null;
    }

    @NonNull
    protected String getStringNonNull(@StringRes int resId) {
        return getString(resId);
    }

    @NonNull
    protected <T extends View> T findViewByIdNonNull(@NonNull View view, int id) {
        //noinspection unchecked
        return (T) view.findViewById(id);
    }

    /**
     * Finds in the view returned by onCreateView, so call it once that view exists.
     */
    @NonNull
    protected <T extends View> T findViewByIdNonNull(int id) {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return findViewByIdNonNull(view, id);
    }

    protected void toastLong(@NonNull Object message) {
        Activity activity = getActivityNonNull();
        // The message goes through ToString.fromStrOrId with the activity, and the toast uses that
        // activity as its context; a detached fragment throws here instead of showing nothing.
        Toast.makeText(activity, ToString.fromStrOrId(activity, message), Toast.LENGTH_LONG).show();
    }

    protected void toastShort(@NonNull Object message) {
        Activity activity = getActivityNonNull();
        Toast.makeText(activity, ToString.fromStrOrId(activity, message), Toast.LENGTH_SHORT).show();
    }

    protected boolean isNetworkAvailableWithToast() {
        if (NetworkChecker.isNetworkAvailable(getActivityNonNull())) {
            return true;
        } else {
            // Returns false after showing the toast, so callers can return straight away without a
            // message of their own.
            toastShort(R.string.network_no_network_connection);
            return false;
        }
    }

    /**
     * Passes the request to the host, which must be a StdActivity. The request is notified of the
     * result through {@link StdPermissionRequest#notifyStateChange}.
     */
    protected void requestPermission(@NonNull StdPermissionRequest request) {
        Activity activity = getActivityNonNull();
        if (activity instanceof StdActivity) {
            ((StdActivity) activity).requestPermission(request);
        } else {
            L.e("requestPermission host is not a StdActivity", activity);
            // Nothing is asked of the user: the request is answered NOT_PERMITTED at once, before
            // this method returns.
            request.notifyStateChange(StdPermissionRequest.StdPermissionRequestState.NOT_PERMITTED);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before the map's own onCreate and passes a parent whose onMapReady forwards to
        // onStdMapViewReady, so the subclass hears when the map is ready.
        mStdMapView = onStdMapViewCreate();
        if (mStdMapView != null) {
            // The fragment, not the activity, destroys the map, in onDestroyView.
            mStdMapView.init(false, new StdMapView.StdMapViewParent() {
                @Override
                public void onMapReady(@NonNull StdMapView mapView) {
                    onStdMapViewReady(mapView);
                }
            });
            mStdMapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mStdMapView != null) {
            mStdMapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStdMapView != null) {
            mStdMapView.onResume();
        }
        // Started after the map resumes and stopped before it pauses, so onPoll never reaches a
        // paused map.
        mPoller.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPoller.stop();
        if (mStdMapView != null) {
            mStdMapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mStdMapView != null) {
            mStdMapView.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mStdMapView != null) {
            // Only the map's view is torn down here; the StdMapView reference stays until
            // onDestroy.
            mStdMapView.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mStdMapView != null) {
            mStdMapView.onDestroy();
            // Cleared so that getStdMapView returns null after destruction and later calls skip
            // the map.
            mStdMapView = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mStdMapView != null) {
            // The map writes into the same bundle it later receives in onCreate, so its keys must
            // not clash with the fragment's own.
            mStdMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mStdMapView != null) {
            mStdMapView.onLowMemory();
        }
    }
}
