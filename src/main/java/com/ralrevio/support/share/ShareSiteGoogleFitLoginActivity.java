package com.ralrevio.support.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Login activity for GoogleFit, authorizing through the Google API client.
 */
public class ShareSiteGoogleFitLoginActivity extends ShareSiteOAuthLoginActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    @NonNull
    private static final Logger L = new Logger("ShareSiteGoogleFitLoginActivity");

    /**
     * argument key for the error code passed to the error dialog fragment
     */
    private static final String DIALOG_ERROR = "dialog_error";

    /**
     * saved state key for whether an error is currently being resolved
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    /**
     * used to build the Fitness API client
     */
    @NonNull
    private GoogleFitClient mGoogleFitClient;

    @NonNull
    private GoogleApiClient mGoogleApiClient;

    @NonNull
    private final List<String> mFitPermissionList = new ArrayList<>();

    /**
     * used to track if a dialog is already resolving an error
     */
    private boolean mResolvingError = false;

    /** used in permissions requests */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    @NonNull
    private List<String> mReqPermissionsList = new ArrayList<String>();

    /**
     * request code used when resolving connection errors
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    public static void launch(@NonNull Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ShareSiteGoogleFitLoginActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launch(@NonNull Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ShareSiteGoogleFitLoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        L.i("onConnected");

        // Fit access is recorded before onAuthenticationSuccess() so that the RESULT_OK reply is
        // sent only after the flag is stored. onAuthenticationSuccess() already calls finish(), so
        // the client is disconnected while the activity is closing.
        mGoogleFitClient.setAccessAuth();
        onAuthenticationSuccess();

        // disconnect client when missions complete
        disconnectClient(mGoogleApiClient);
        finish();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        boolean hasResolution = connectionResult.hasResolution();
        L.e("onConnectionFailed", connectionResult, "mResolvingError=" + mResolvingError, "hasResolution=" + hasResolution);

        // Only one resolution may run at a time. Failures reported while one is in flight are
        // dropped, and onActivityResult clears the flag when the resolution returns.
        if (mResolvingError) {
            // already running a resolution intent
        } else if (!hasResolution) {
            showErrorDialog(connectionResult.getErrorCode());
        } else {
            try {
                // The flag is set before the resolution starts, so a failure callback that arrives
                // in between does not start a second resolution.
                mResolvingError = true;
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                L.e("onConnectionFailed SendIntentException", e);
                e.printStackTrace();
                // If the resolution intent cannot be sent, the client simply retries the
                // connection. The flag is still true, so a further failure is ignored.
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        L.e("onConnectionSuspended, Error code provided is ", cause);

        // A suspended connection ends the login without reconnecting.
        mResolvingError = false;
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        L.i("onCreate");
        super.onCreate(savedInstanceState);

        // Restoring the flag stops a recreated activity, for example after a rotation during
        // resolution, from starting a second resolution.
        mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // The client is only built and wired up here. Connecting waits for onStart, after Play
        // Services and permissions have been checked.
        mGoogleFitClient = new GoogleFitClient(this);
        mFitPermissionList.clear();
        mFitPermissionList.addAll(mGoogleFitClient.getPermissions());
        mGoogleApiClient = mGoogleFitClient.buildFitnessClient(this);

        mGoogleApiClient.registerConnectionCallbacks(this);
        mGoogleApiClient.registerConnectionFailedListener(this);
    }

    /**
     * Called by ErrorDialogFragment whenever its dialog is dismissed. Any dismissal ends the
     * login.
     */
    public void onDialogDismissed() {
        L.i("onDialogDismissed");

        mResolvingError = false;
        finish();
    }

    /** implemented from android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback; invoked when the user has allowed or denied the requested permissions */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        L.i("onRequestPermissionsResult, requestCode is ", requestCode);

        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                L.v("onRequestPermissionsResult, requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS");

                boolean permissionsGranted = true;

                // Any single denial fails the whole request. If the arrays are empty, the loop
                // never runs, permissionsGranted stays true and the client connects.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        L.e("onRequestPermissionsResult, Permission not granted for ", permissions[i]);
                        permissionsGranted = false;
                    }
                }

                L.v("onRequestPermissionsResult, permissionsGranted = ", permissionsGranted);

                if (permissionsGranted) {
                    // all required permissions granted, resume client connecting
                    mGoogleApiClient.connect();
                } else {
                    // if user denies permissions show a toast and close
                    toastShort(R.string.user_permission_denied);
                    finish();
                }
                break;
            default:
                // do not handle results from other requests made here
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onStart() {
        L.i("onStart");
        super.onStart();
        // Permissions are checked again on every start, so the connection resumes on each return
        // to the foreground.
        requestPermissions();
    }

    @Override
    public void onStop() {
        L.i("onStop");
        super.onStop();
        // The client is held only while the activity is started. onStart reconnects it through
        // requestPermissions().
        disconnectClient(mGoogleApiClient);
    }

    @Override
    @NonNull
    protected ShareSiteType getShareSiteType() {
        L.i("getShareSiteType");
        return ShareSiteType.GOOGLEFIT;
    }

    @Override
    protected void initWebViewUrl(@NonNull WebView webView) {
        L.i("initWebViewUrl");
        // dummy override to prevent loading anything in WebView
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.i("onActivityResult, requestCode = ", requestCode);

        // Both startResolutionForResult and the Play Services error dialog use
        // REQUEST_RESOLVE_ERROR, so both resolution paths end here. Other request codes are
        // ignored.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            L.i("onActivityResult, requestCode == REQUEST_RESOLVE_ERROR");
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // make sure the app is not already connected or attempting to connect
                L.i("onActivityResult, resultCode == RESULT_OK");
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            } else {
                L.e("onActivityResult, Connection failed");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        L.i("onSaveInstanceState");
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        }
    }

    /**
     * Only permissions not yet granted are added, so the list holds exactly what still has to be
     * asked for.
     */
    private void addPermission(@NonNull List<String> permissionsList, @NonNull String permission) {
        L.i("addPermission");

        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            L.v("addPermission, permission added is ", permission);
        }
    }

    /*
     * Disconnects the client if it is connecting or connected.
     */
    private void disconnectClient(@NonNull GoogleApiClient apiClient) {
        L.i("disconnectClient");

        // if client is connecting or connected, disconnect
        if (apiClient.isConnecting() || apiClient.isConnected()) {
            L.v("apiClient about to attempt disconnection");
            apiClient.disconnect();
        }
    }

    /**
     * used to request permissions upon the app start
     */
    private void requestPermissions() {
        L.i("requestPermissions");

        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int connResult = api.isGooglePlayServicesAvailable(this);

        // Any code other than SUCCESS goes to the error dialog. Dismissing that dialog finishes
        // the activity.
        if (connResult == ConnectionResult.SUCCESS) {
            L.v("requestPermissions, Google Play Services connResult == ConnectionResult.SUCCESS");

            final int numPerms = mFitPermissionList.size();

            for (int i = 0; i < numPerms; i++) {
                final String fitPermission = mFitPermissionList.get(i);
                addPermission(mReqPermissionsList, fitPermission);
            }

            // check if any permissions weren't granted, and if so, request permissions
            if (mReqPermissionsList.size() > 0) {
                L.v("requestPermissions, Requesting user permissions");
                // The user's answer arrives in onRequestPermissionsResult under
                // REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS.
                ActivityCompat.requestPermissions(
                        getActivity(),
                        mReqPermissionsList.toArray(new String[mReqPermissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            } else {
                // all required permissions already granted, continue connecting client
                L.v("requestPermissions, All required permissions granted, connecting client");
                mGoogleApiClient.connect();
            }
        } else {
            L.e("requestPermissions, Google Play Services check fail, ConnectionResult code", connResult);
            showErrorDialog(connResult);
        }
    }

    /**
     * Shows a dialog returned by Google Play services for the
     * connection error code
     *
     * @param errorCode An error code returned from onConnectionFailed
     */
    private void showErrorDialog(int errorCode) {
        L.i("showErrorDialog", errorCode);

        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The code is passed through arguments rather than a field so that it survives when the
        // framework recreates the fragment.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManagerNonNull(), "errordialog");
    }

    /**
     * A fragment to display an error dialog
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @NonNull
        final Logger L = new Logger("ShareSiteGoogleFitLoginActivity - ErrorDialogFragment");

        public ErrorDialogFragment() {
            // empty constructor
        }

        @Nullable
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            L.i("onCreateDialog");

            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            L.v("onCreateDialog, errorCode is ", errorCode);
            // REQUEST_RESOLVE_ERROR sends any resolution started from this dialog back to the
            // activity's onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            L.i("onDismiss");
            // getActivity() is null once the fragment is detached. The cast assumes the host is
            // always ShareSiteGoogleFitLoginActivity.
            if (getActivity() != null) {
                L.v("onDismiss, getActivity() != null");
                ((ShareSiteGoogleFitLoginActivity) getActivity()).onDialogDismissed();
            }
        }
    }
}
