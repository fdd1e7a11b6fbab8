/*
 * Collects a username, a password and, for sites where isWeb4Trainer is true, a training group,
 * then asks the ShareSite for the intent's site type to authorize with them. Callers start it
 * through launch with startActivityForResult. attemptLogin validates the form and fades to a
 * progress view, and the site's callback ends the activity with RESULT_OK or
 * RESULT_AUTHORIZATION_FAIL, each carrying the site type under "shareSiteType". Pressing back
 * returns the failure code without the error toast. The site object is created lazily from the
 * intent and reused for the life of the activity.
 */
package com.ralrevio.support.share;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.managers.StdActivity;
import com.ralrevio.support.view.StdActionBarUtils;
import com.ralrevio.support.view.ThemeHelper;

/**
 * Activity to capture username / password for uploads
 */
public class ShareSiteBasicAuthLoginActivity extends StdActivity {

    /**
     * Value 1 equals Activity.RESULT_FIRST_USER, so callers can tell it apart from RESULT_OK (-1)
     * and RESULT_CANCELED (0).
     */
    public static final int RESULT_AUTHORIZATION_FAIL = 1;

    private static final Logger L = new Logger("ShareSiteBasicAuthLoginActivity");

    //*********************************************************************************************
    // STATE
    //*********************************************************************************************

    private final ShareSite.AuthorizeListener mAuthorizeListener = new ShareSite.AuthorizeListener() {
        // Hides the progress view before finishing with either result; false also shows the
        // incorrect-username-or-password toast.
        @Override
        public void onAuthorize(boolean authorized) {
            showProgress(false);

            if (authorized) {
                onAuthenticationSuccess();
            } else {
                onAuthenticationFailed(true);
            }
        }

    };

    /**
     * Filled on first use by getShareSite and kept, so the same site instance handles the
     * authorize call.
     */
    @Nullable
    private ShareSite mSite = null;

    //*********************************************************************************************
    // LIFECYCLE
    //*********************************************************************************************

    protected void onAuthenticationFailed(boolean showMsg) {
        // Used both for a refused login and for back; back passes showMsg as false, so no toast is
        // shown.
        L.e("onAuthenticationFailed");
        if (showMsg) {
            toastLong(R.string.share_username_password_incorrect);
        }

        // The site type goes back with the result so the caller's onActivityResult can read which
        // site it refers to.
        final Intent data = new Intent();
        data.putExtra("shareSiteType", getShareSiteType());
        setResult(RESULT_AUTHORIZATION_FAIL, data);
        finish();
    }

    protected void onAuthenticationSuccess() {
        L.i("onAuthenticationSuccess");
        final Intent data = new Intent();
        data.putExtra("shareSiteType", getShareSiteType());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Replaces the default back handling, so leaving this screen sets a failure result instead of
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        onAuthenticationFailed(false);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        // Set before super.onCreate and setContentView so the theme applies when the layout is
        // inflated.
        ThemeHelper.setTheme(this);
        super.onCreate(savedState);
        setContentView(R.layout.share_site_basic_auth_login_activity);

        final ShareSiteType site = getShareSite().getShareSiteType();

        final ImageView icon = (ImageView) findViewById(R.id.ssbala_icon);
        final EditText trainingGroup = (EditText) findViewById(R.id.ssbala_training_group);
        final EditText username = (EditText) findViewById(R.id.ssbala_username);
        final EditText password = (EditText) findViewById(R.id.ssbala_password);

        icon.setImageResource(site.getIconId());
        // Shown only for sites where isWeb4Trainer is true; attemptLogin requires it only while it
        // is shown.
        trainingGroup.setVisibility(site.isWeb4Trainer() ? View.VISIBLE : View.GONE);

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Login runs for the layout's custom action id or for IME_NULL, which the keyboard
                // reports for a plain enter key. Other actions return false and keep the default
                // handling.
                if (id == R.id.ssbala_login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        final View loginStatusView = findViewById(R.id.ssbala_login_status);
        // Starts hidden; showProgress fades it in during authorization.
        loginStatusView.setVisibility(View.GONE);

        findViewById(R.id.ssbala_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        StdActionBarUtils.setTitle(this, getShareSiteType().getNameId());
    }

    private void attemptLogin() {
        EditText trainingGroupView = (EditText) findViewById(R.id.ssbala_training_group);
        EditText usernameView = (EditText) findViewById(R.id.ssbala_username);
        EditText passwordView = (EditText) findViewById(R.id.ssbala_password);

        // Reset errors.
        trainingGroupView.setError(null);
        usernameView.setError(null);
        passwordView.setError(null);

        // Read even when the field is hidden, and later passed to authorize as it stands.
        Editable trainingGroupText = trainingGroupView.getText();

        if (trainingGroupText == null) {
            Hockey.assert_("attemptLogin trainingGroupText returned null");
            return;
        }

        // Store values at the time of the login attempt.
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();

        // Every check runs even after one fails, so all invalid fields get an error at once.
        // focusView ends as the last failing field in check order.
        boolean cancel = false;
        View focusView = null;

        // Check for a training group, if the field is shown.
        if (trainingGroupView.isShown() && TextUtils.isEmpty(trainingGroupText)) {
            trainingGroupView.setError(getString(R.string.share_field_required));
            focusView = trainingGroupView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.share_field_required));
            focusView = passwordView;
            cancel = true;
        } else if (password.length() < 4) {
            passwordView.setError(getString(R.string.share_invalid_password));
            focusView = passwordView;
            cancel = true;
        }

        // Check for a username.
        if (TextUtils.isEmpty(username)) {
            usernameView.setError(getString(R.string.share_field_required));
            focusView = usernameView;
            cancel = true;
        }

        // Example: an empty username and a three-character password mark both fields, and focus
        // goes to the username because it is checked last.
        if (cancel) {
            // There was an error; don't attempt login and focus the last checked field with an error.
            focusView.requestFocus();
        } else {
            // The form stays hidden until mAuthorizeListener reports back; nothing brings it back,
            // since both outcomes finish the activity.
            showProgress(true);

            // Make the async call to authenticate
            getShareSite().authorize(username, password, trainingGroupText.toString(), mAuthorizeListener);
        }
    }

    @NonNull
    private ShareSite getShareSite() {
        // Created once from the intent's site type; the AssertionError from getShareSiteType
        // surfaces here if the extra is missing.
        if (mSite == null) {
            ShareSiteType shareSiteType = getShareSiteType();
            mSite = shareSiteType.createShareSite(this);
        }
        return mSite;
    }

    /**
     * Fades the progress UI and the login form in or out.
     */
    private void showProgress(final boolean show) {
        // Both views fade over the platform's short animation time in opposite directions, giving
        // a crossfade between the form and the progress view.
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final View loginStatusView = findViewById(R.id.ssbala_login_status);
        final View loginFormView = findViewById(R.id.ssbala_login_form);

        // Made visible before animating so a fade-in from hidden can be seen. Each end listener
        // then sets GONE only on the view that ended at zero alpha.
        loginStatusView.setVisibility(View.VISIBLE);
        loginStatusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        loginFormView.setVisibility(View.VISIBLE);
        loginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    // *********************************************************************************************
    // INTENT
    // *********************************************************************************************
    @NonNull
    private ShareSiteType getShareSiteType() {
        // Throws instead of returning null, so every caller inside the activity can rely on a site
        // type.
        ShareSiteType result = getShareSiteTypeFromIntent(getIntentNonNull());
        if (result == null) {
            throw new AssertionError("Forgot to set shareSiteType");
        }
        return result;
    }

    /**
     * Also usable by callers on the result intent, since both result paths put the type under the
     * same key.
     */
    @Nullable
    public static ShareSiteType getShareSiteTypeFromIntent(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        return (ShareSiteType) extras.get("shareSiteType");
    }

    /**
     * Both launch overloads store the type under "shareSiteType" and start for a result. The
     * Fragment version delivers the result to that fragment's onActivityResult.
     */
    public static void launch(@NonNull Activity caller, @NonNull ShareSiteType type, int requestCode) {
        Intent intent = new Intent(caller, ShareSiteBasicAuthLoginActivity.class);
        intent.putExtra("shareSiteType", type);
        caller.startActivityForResult(intent, requestCode);
    }

    public static void launch(@NonNull Fragment caller, @NonNull ShareSiteType type, int requestCode) {
        Intent intent = new Intent(caller.getActivity(), ShareSiteBasicAuthLoginActivity.class);
        intent.putExtra("shareSiteType", type);
        caller.startActivityForResult(intent, requestCode);
    }

}
