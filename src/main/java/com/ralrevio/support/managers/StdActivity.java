/*
 * Base activity that fans its lifecycle callbacks out to registered StdLifeCycleListener objects,
 * runs a Poller only while resumed, and mediates runtime permission requests. It also handles back
 * and up navigation, and can show an EditText in the action bar. Back and up first unwind the
 * fragment back stack, then either need a second back press or ask onCheckCloseActivity before
 * closing. A permission request is kept in a pending set until onRequestPermissionsResult returns
 * an answer for its permission string. Listeners only receive onCreate if they were added before
 * StdActivity.onCreate runs, and onDestroy unregisters all of them.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.support.R;
import com.ralrevio.support.app.PermissionHelper;
import com.ralrevio.support.app.StdAnalyticsManager;
import com.ralrevio.support.managers.StdPermissionRequest.StdPermissionRequestState;
import com.ralrevio.support.view.StdFwuUserRequest;
import com.ralrevio.support.view.ThemeHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class StdActivity extends AppCompatActivity {
    private static final Logger L = new Logger("StdActivity");

    /**
     * Results that arrive with any other request code are passed to super and otherwise ignored
     * here.
     */
    private static final int REQ_CODE_PERMISSION = 566535;

    /**
     * Holds requests waiting for a system answer. A request is added only when a prompt is
     * actually issued and is removed once a result for its permission arrives.
     */
    @NonNull
    private final Set<StdPermissionRequest> mStdPermissionRequests = new HashSet<>();

    /**
     * A HashSet, so adding an equal listener twice registers it once, and notification order is
     * unspecified.
     */
    @NonNull
    private final Set<StdLifeCycleListener> mStdLifeCycleListeners = new HashSet<>();

    /**
     * Created lazily on the first back press and then reused, so whether its view is still shown
     * tells onBackPressed if this press is a second one.
     */
    @Nullable
    private Toast mExitToast;

    @NonNull
    private final StdAppExitListener mStdAppExitListener = new StdAppExitListener() {
        @Override
        protected void onExit() {
            L.i("<< StdAppExitListener onExit");
            finish();
        }
    };
    
    @NonNull
    private final StdFwuListener mStdFwuListener = new StdFwuListener() {
        @Nullable
        @Override
        protected Activity getActivityNotFinished() {
            // Delegates to the activity, so the listener gets null once the activity is finishing.
            return StdActivity.this.getActivityNotFinished();
        }
    };

    /**
     * True only between onResume and onPause, and read on every poll tick.
     */
    private boolean mIsResumed = false;

    /**
     * Started in onResume and stopped in onPause, so onPoll ticks only while the activity is in
     * the foreground.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "StdActivity") {
        @Override
        protected void onPoll() {
            // Idle time is reset only while resumed, but the subclass hook below runs on every
            // tick.
            if (mIsResumed) {
                StdApp.resetIdleTime();
            }
            StdActivity.this.onPoll();
        }
    };

    /**
     * Non-null exactly while the app-bar field is shown. isAppBarEditTextVisible and
     * getAppBarEditTextStr depend on this.
     */
    private EditText mAppBarEditText;

    /**
     * Override to define the screen name for analytics.
     */
    @Nullable
    protected String getScreenName() {
        return null;
    }
    
    /**
     * Override to return true to have the screen backlight remain on.
     */
    protected boolean keepScreenOn() {
        return false;
    }

    /**
     * Override to return true to have the activity show fw-upgrade pop-ups.
     */
    protected boolean isFwuPopupsEnabled() {
        return false;
    }

    /**
     * Receives the full current text after every change, not just the changed range.
     */
    protected void onAppBarEditTextChanged(@NonNull String str) {
    }

    protected void onPoll() {
    }

    protected void addStdLifeCycleListener(@NonNull StdLifeCycleListener listener) {
        // A listener added after onCreate has run misses that callback but receives all later
        // ones.
        mStdLifeCycleListeners.add(listener);
    }

    /**
     * Override to exit the app to close the activity after hitting the back key twice.
     */
    protected boolean isBackToExitActivity() {
        return false;
    }

    /**
     * Override and return false to prevent closing the activity
     */
    protected boolean onCheckCloseActivity() {
        return true;
    }

    @NonNull
    protected Activity getActivity() {
        return StdActivity.this;
    }

    @Nullable
    protected Activity getActivityNotFinished() {
        return !isFinishing() ? this : null;
    }

    @NonNull
    protected FragmentManager getFragmentManagerNonNull() {
        //noinspection deprecation
        return getFragmentManager();
    }

    @NonNull
    public <T extends View> T findViewByIdNonNull(int id) {
        //noinspection unchecked
        return (T) super.findViewById(id);
    }

    @NonNull
    protected Intent getIntentNonNull() {
        Intent intent = getIntent();
        // Falls back to an empty Intent so callers can read extras without a null check.
        return intent != null ? intent : new Intent();
    }

    protected void toastLong(@NonNull Object message) {
        Toast.makeText(this, ToString.fromStrOrId(this, message), Toast.LENGTH_LONG).show();
    }

    protected void toastShort(@NonNull Object message) {
        Toast.makeText(this, ToString.fromStrOrId(this, message), Toast.LENGTH_SHORT).show();
    }

    protected boolean isNetworkAvailableWithToast() {
        if (NetworkChecker.isNetworkAvailable(this)) {
            return true;
        } else {
            toastShort(R.string.network_no_network_connection);
            return false;
        }
    }

    protected void pollNow() {
        // Calls the hook directly, skipping the idle-time reset and the resumed check that the
        // poller applies.
        onPoll();
    }

    protected void removeStdLifeCycleListener(@NonNull StdLifeCycleListener listener) {
        mStdLifeCycleListeners.remove(listener);
    }

    protected boolean isAppBarEditTextVisible() {
        return mAppBarEditText != null;
    }

    @Nullable
    protected String getAppBarEditTextStr() {
        return mAppBarEditText != null ? mAppBarEditText.getText().toString() : null;
    }

    @Nullable
    protected EditText getAppBarEditText() {
        // Returning null makes showAppBarEditText build a plain EditText. Override to supply a
        // styled one.
        return null;
    }

    @SuppressLint("ShowToast")
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManagerNonNull();
        int backStackEntryCount = fm.getBackStackEntryCount();
        // With fragments on the back stack, super.onBackPressed pops one entry and the activity
        // stays open.
        if (backStackEntryCount == 0) {
            if (isBackToExitActivity()) {
                if (mExitToast == null)
                    mExitToast = Toast.makeText(this, R.string.Press_back_again_to_exit, Toast.LENGTH_SHORT);
                View view = mExitToast.getView();
                // The first press shows the toast. A press while it is still on screen cancels it,
                // asks StdApp to exit and finishes this activity.
                if ((view == null) || !view.isShown()) {
                    mExitToast.show();
                } else {
                    mExitToast.cancel();
                    StdApp.exit();
                    finish();
                }
            } else if (onCheckCloseActivity()) {
                Log.v(TAG(), "onBackPressed can close");
                // Refusal is silent: the press is logged and consumed without any further action.
                super.onBackPressed();
            } else {
                Log.v(TAG(), "onBackPressed cannot close");
            }

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (StdLifeCycleListener listener : mStdLifeCycleListeners) {
            listener.onLowMemory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as handled so that no default handling runs.
        if (item == null)
            return true;
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                FragmentManager fm = getFragmentManagerNonNull();
                final int backStackEntryCount = fm.getBackStackEntryCount();
                Log.v(TAG(), "onOptionsItemSelected up pressed backStackEntryCount=" + backStackEntryCount);
                // Up pops one fragment entry before any activity close is considered. Returning
                // true when closing is refused consumes the event so that super cannot navigate
                // up.
                if (backStackEntryCount > 0) {
                    fm.popBackStack();
                    return true;
                } else if (onCheckCloseActivity()) {
                    Log.v(TAG(), "onOptionsItemSelected can close");
                    return super.onOptionsItemSelected(item);
                } else {
                    Log.v(TAG(), "onOptionsItemSelected cannot close");
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CODE_PERMISSION) {
            return;
        }
        // permissions[i] is paired with grantResults[i]. Every pending request with the same
        // permission string gets the same answer and is removed. For example, two pending requests
        // for one permission that is granted both receive PERMITTED, and the set is left empty. An
        // empty permissions array leaves all requests pending.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            for (Iterator<StdPermissionRequest> iterator = mStdPermissionRequests.iterator(); iterator.hasNext(); ) {
                StdPermissionRequest request = iterator.next();
                if (request.getPermission().equals(permission)) {
                    request.notifyStateChange(granted ? StdPermissionRequestState.PERMITTED : StdPermissionRequestState.NOT_PERMITTED);
                    iterator.remove();
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        // App-wide start and the exit listener are set up before the theme is applied and the
        // screen is reported. Listeners are notified last.
        StdApp.start();
        mStdAppExitListener.start(this);
        ThemeHelper.setTheme(this);

        String screenName = getScreenName();
        if (screenName != null) {
            StdAnalyticsManager.reportScreen(screenName);
        }

        if (keepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        for (StdLifeCycleListener listener : mStdLifeCycleListeners) {
            listener.onCreate(bundle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the exit listener so a later app exit no longer calls finish on this destroyed
        // instance.
        mStdAppExitListener.stop();

        for (StdLifeCycleListener listener : mStdLifeCycleListeners) {
            listener.onDestroy();
        }
        // Clearing releases the listeners, so no callbacks reach them after destruction.
        mStdLifeCycleListeners.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before stopping the poller so that any tick still in flight does not reset idle
        // time.
        mIsResumed = false;
        mPoller.stop();

        for (StdLifeCycleListener listener : mStdLifeCycleListeners) {
            listener.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        mPoller.start();

        for (StdLifeCycleListener listener : mStdLifeCycleListeners) {
            listener.onResume();
        }

        // getIntent returns the same intent on every resume, so this check repeats on each return
        // to the foreground.
        Intent intent = getIntent();
        if (intent != null) {
            StdFwuUserRequest.checkRequestSensorFwu(this, intent);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        for (StdLifeCycleListener listener : mStdLifeCycleListeners) {
            listener.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (StdLifeCycleListener listener : mStdLifeCycleListeners) {
            listener.onStart();
        }

        // Started only when the subclass opts in. onStop stops it unconditionally.
        if (isFwuPopupsEnabled())
            mStdFwuListener.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (StdLifeCycleListener listener : mStdLifeCycleListeners) {
            listener.onStop();
        }

        mStdFwuListener.stop();
    }

    /**
     * Requests the state of the specified permission.
     * <p>
     * StdPermissionRequest will be notified of the state change via {@link StdPermissionRequest#notifyStateChange(StdPermissionRequestState)}
     */
    public void requestPermission(@NonNull StdPermissionRequest request) {
        // Below API level M permissions are not requested at runtime, so the request is answered
        // at once and never stored.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            request.notifyStateChange(StdPermissionRequestState.PERMITTED);
            return;
        }

        String permission = request.getPermission();
        // A permission that is already held is answered immediately without showing a prompt.
        if (PermissionHelper.hasAllPermissions(this, permission)) {
            request.notifyStateChange(StdPermissionRequestState.PERMITTED);
        } else {
            // Stored before prompting so onRequestPermissionsResult can find it. The caller sees
            // REQUESTING before the system dialog appears.
            mStdPermissionRequests.add(request);
            request.notifyStateChange(StdPermissionRequestState.REQUESTING);
            requestPermissions(new String[] { permission }, REQ_CODE_PERMISSION);
        }
    }

    protected void showAppBarEditText(@Nullable Object text, @Nullable Object hint) {
        ActionBar ab = getSupportActionBar();

        if (ab == null) {
            Log.e(TAG(), "showAppBarEditText no action bar");
            return;
        }

        // A repeated call is ignored, so the text and hint passed here are not applied to the
        // existing field.
        if (mAppBarEditText != null) {
            Log.v(TAG(), "showAppBarEditText already called");
            return;
        }

        Log.v(TAG(), "showAppBarEditText");

        EditText custom = getAppBarEditText();
        // The field is replaced only through hideAppBarEditText followed by another show.
        mAppBarEditText = (custom != null) ? custom : new EditText(this);

        if (text != null)
            mAppBarEditText.setText(ToString.fromCharSeqOrId(this, text));

        if (hint != null)
            mAppBarEditText.setHint(ToString.fromCharSeqOrId(this, hint));

        ab.setDisplayShowCustomEnabled(true);

        final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        ab.setCustomView(mAppBarEditText, lp);
        // A single line keeps the field at a fixed height inside the action bar, which is laid out
        // with MATCH_PARENT.
        mAppBarEditText.setSingleLine();

        mAppBarEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Forwards each change synchronously on the UI thread to the subclass hook.
                StdActivity.this.onAppBarEditTextChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Focus moves into the field so typing goes there straight away.
        mAppBarEditText.requestFocus();
    }

    protected void hideAppBarEditText() {
        ActionBar ab = getSupportActionBar();

        if (ab == null) {
            Log.e(TAG(), "hideAppBarEditText no action bar");
            return;
        }

        Log.v(TAG(), "hideAppBarEditText");

        // Hides the custom view rather than removing it. The next show replaces it through
        // setCustomView.
        ab.setDisplayShowCustomEnabled(false);
        mAppBarEditText = null;
    }

    @NonNull
    protected String TAG() {
        // Subclasses override this to label their log lines. The base value is also used when it
        // is not overridden.
        return "StdActivity";
    }

}
