/*
 * Shows a cloud account screen that switches between a login form and a create-account form, with
 * password recovery and Facebook login alongside. A boolean mode flag decides which form
 * refreshView shows and which handler the action button calls. Each network request shows a
 * working indicator and calls the cloud client with the server type picked on a switch. On
 * completion it hides the indicator and either asks the host activity to close the fragment or
 * shows an error toast. Facebook results arrive through a callback manager that is registered in
 * onCreate and fed from onActivityResult, and a successful token re-enters the normal login path.
 */
package com.ralrevio.support.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.view.AnimationHelper;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.UserRequest;
import com.ralrevio.support.view.ViewHelper;

public class StdCloudLoginFragment extends StdFragment {

    private static final Logger L = new Logger("StdCloudLoginFragment");

    /**
     * Request code that onActivityResult matches to hand the result to the Facebook callback
     * manager instead of the superclass.
     */
    public static final int FACEBOOK_REQUEST_CODE = 0xface;

    /**
     * Host activity callbacks. getParent falls back to a no-op implementation when the activity
     * does not implement this, so callers never check for null.
     */
    public interface Parent {

        void setStdCloudLoginFragmentId(int cloudLoginFragmentId);

        void closeStdCloudLoginFragment();
    }

    private ViewHelper mViewHelper;

    /**
     * True shows the login form and false the create-account form. It starts true, so the first
     * refreshView shows login, and both the action button and refreshView read it at the time they
     * run.
     */
    private boolean mLoginMode = true;

    /**
     * Created in onCreate only when the network check passes; if onCreate returns early it stays
     * null.
     */
    @Nullable
    private CallbackManager mFacebookCallbackManager;

    @NonNull
    private final FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            L.i("<< FacebookCallback onSuccess");
            if (loginResult != null) {
                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    String token = accessToken.getToken();
                    onLoginSelected(token);
                }
            }
        }

        @Override
        public void onCancel() {
            L.i("<< FacebookCallback onCancel");
        }

        @Override
        public void onError(FacebookException exception) {
            L.i("<< FacebookCallback onError", exception);
            // Logs out of the Facebook session after an error, then toasts the localized message
            // if the exception has one.
            LoginManager.getInstance().logOut();
            if (exception != null) {
                String errorMsg = exception.getLocalizedMessage();
                if (errorMsg != null) {
                    toastShort(errorMsg);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for every other request code go to the superclass unchanged.
        switch (requestCode) {
            case FACEBOOK_REQUEST_CODE:
                mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a network the host is asked to close, and the method returns before the Facebook
        // callback is registered.
        if (!isNetworkAvailableWithToast()) {
            L.e("onCreate no network");
            getParent().closeStdCloudLoginFragment();
            return;
        }

        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.std_cloud_login_fragment, container, false);
        mViewHelper = new ViewHelper(view);

        // Hides the working indicator without animation; each request later fades it in and fades
        // it out when done.
        mViewHelper.fadeOutGone(false, R.id.sclf_working);

        // Logs out any current Facebook token each time the view is built, so the Facebook button
        // starts signed out.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

        // The mode is read at click time, so the same button logs in or creates an account
        // depending on the last switch.
        mViewHelper.setOnClickListener(R.id.sclf_action, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLoginMode) {
                    onLoginSelected(null);
                } else {
                    onCreateAccountSelected();
                }
            }
        });

        StdListViewItem forgot = (StdListViewItem) mViewHelper.findNonNull(R.id.sclf_forgot);
        forgot.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {

            @Override
            public void onClick(@NonNull StdListViewItem item) {
                onForgotClicked();
            }
        });

        StdListViewItem switchToLogin = (StdListViewItem) mViewHelper.findNonNull(R.id.sclf_switch_to_login);
        switchToLogin.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {

            @Override
            public void onClick(@NonNull StdListViewItem item) {
                onSwitchToLoginClicked();
            }
        });

        StdListViewItem switchToCreate = (StdListViewItem) mViewHelper.findNonNull(R.id.sclf_switch_to_create);
        switchToCreate.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {

            @Override
            public void onClick(@NonNull StdListViewItem item) {
                onSwitchToCreateClicked();
            }
        });

        LoginButton facebookLoginButton = (LoginButton) mViewHelper.findNonNull(R.id.sclf_facebook_login);
        // Requests only the public profile and email read permissions from Facebook.
        facebookLoginButton
                .setReadPermissions("public_profile", "email");

        final Bundle arguments = getArgumentsNonNull();
        // The flag comes from create; when it is false or absent the skip control is hidden and
        // gets no listener.
        if (arguments.getBoolean("showSkip", false)) {
            mViewHelper.setOnClickListener(R.id.sclf_skip, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    StdCloudLoginFragment.this.getParent().closeStdCloudLoginFragment();
                }
            });
        } else {
            mViewHelper.setGone(R.id.sclf_skip);
        }

        return view;
    }

    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();
        refreshView();

        // Reports this fragment's id to the host on every resume, after the view has been
        // refreshed.
        getParent().setStdCloudLoginFragmentId(getId());
    }

    @NonNull
    private Parent getParent() {
        // If the activity is not a Parent, an error is logged and a new no-op Parent is returned,
        // so close and id calls are silently dropped.
        final Activity activity = getActivityNotFinished();
        if (activity instanceof Parent) {
            return (Parent) activity;
        } else {
            L.e("getParent no parent");
            return new Parent() {

                @Override
                public void setStdCloudLoginFragmentId(int cloudLoginFragmentId) {
                }

                @Override
                public void closeStdCloudLoginFragment() {
                }
            };
        }
    }

    @NonNull
    private CloudServerType getSelectedCloudServerType() {
        // Checked selects STAGING and unchecked selects PRODUCTION. refreshView shows the switch
        // row only when staging is permitted.
        boolean checked = mViewHelper.isChecked(R.id.sclf_server_type_switch);
        return (checked ? CloudServerType.STAGING : CloudServerType.PRODUCTION);
    }

    /**
     * Rejects an empty password and any password containing a space, so "ab c" fails and "abc"
     * passes. There are no length or character-class rules.
     */
    private boolean isValidPassword(@NonNull String password) {
        if (password.isEmpty()) {
            return false;
        }
        if (password.contains(" ")) {
            return false;
        }
        return true;
    }

    /**
     * Checks email, first name, last name, password and confirmation in that order, stopping at
     * the first failure with its own toast. The working indicator appears only after all of them
     * pass.
     */
    private void onCreateAccountSelected() {
        L.i("onCreateAccountSelected");

        String email = mViewHelper.getText(R.id.sclf_email);
        if (!UserRequest.isValidEmail(email)) {
            toastShort(R.string.Invalid_email);
            return;
        }

        String first = mViewHelper.getText(R.id.sclf_first);
        if (first.isEmpty()) {
            toastShort(R.string.Invalid_first_name);
            return;
        }

        String last = mViewHelper.getText(R.id.sclf_last);
        if (last.isEmpty()) {
            toastShort(R.string.Invalid_last_name);
            return;
        }

        String password = mViewHelper.getText(R.id.sclf_password);
        if (!isValidPassword(password)) {
            toastShort(R.string.Invalid_password);
            return;
        }

        String passwordConf = mViewHelper.getText(R.id.sclf_password_conf);
        // An exact, case-sensitive match with the password is required.
        if (!passwordConf.equals(password)) {
            toastShort(R.string.Passwords_dont_match);
            return;
        }

        mViewHelper.fadeIn(true, R.id.sclf_working);

        final CloudServerType serverType = getSelectedCloudServerType();

        L.i(">> WahooCloudClient createAccount in onCreateAccountSelected", serverType);
        new WahooCloudClient(getActivityNonNull()).createAccount(email, password, first, last, serverType,
                new CloudUser.CloudUserCallback() {

                    @Override
                    public void onComplete(@NonNull NetResult result, @Nullable CloudUser cloudUser) {
                        // Success is judged by receiving a non-null user, not by the NetResult
                        // status.
                        final boolean ok = cloudUser != null;

                        L.ie(ok, "<< WahooCloudClient onComplete in onCreateAccountSelected", ToString.ok(ok),
                                cloudUser);

                        if (ok) {
                            getParent().closeStdCloudLoginFragment();
                        } else {
                            // Prefers the server's HTTP response message; when there is none a
                            // generic failure string is shown.
                            if (result.getHttpRspMsg() != null) {
                                toastShort(result.getHttpRspMsg());
                            } else {
                                toastShort(R.string.Failed_to_create_account);
                            }
                        }

                        // The indicator is hidden after either outcome, after the close request or
                        // toast.
                        mViewHelper.fadeOutGone(true, R.id.sclf_working);
                    }
                });
    }

    private void onForgotClicked() {
        L.i("onForgotClicked");

        final int title = R.string.FORGOT_PASSWORD;
        final int message = R.string.Enter_your_email;
        // The dialog is pre-filled with whatever is in the email field, but the user may edit it
        // there.
        String initialText = mViewHelper.getText(R.id.sclf_email);
        final int initialTextHintResId = R.string.EMAIL;

        L.i(">> UserRequest requestText in onForgotClicked");
        UserRequest.requestText(getActivityNonNull(),
                0, title, message,
                initialText, initialTextHintResId,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                new UserRequest.TextListener() {

                    @Override
                    protected void onText(@NonNull String input) {
                        L.i("<< UserRequest onText in onForgotClicked");
                        // The address typed in the dialog, not the form field, is validated and
                        // sent for recovery.
                        if (!UserRequest.isValidEmail(input)) {
                            toastShort(R.string.Invalid_email);
                        } else {

                            CloudServerType serverType = getSelectedCloudServerType();
                            mViewHelper.fadeIn(true, R.id.sclf_working);

                            L.i(">> WahooCloudClient recoverPassword in onForgotClicked");
                            new WahooCloudClient(getActivityNonNull()).sendRequestToRecoverPassword(input, serverType, new NetResult.NetResultCallback() {

                                @Override
                                public void onComplete(@NonNull NetResult result) {
                                    final boolean ok = result.success();

                                    L.ie(ok, "<< WahooCloudClient onComplete in onForgotClicked", result);
                                    // Hides the indicator before showing the alert or toast, so it
                                    // never stays over the result.
                                    mViewHelper.fadeOutGone(true, R.id.sclf_working);

                                    if (ok) {
                                        UserRequest.alert(getActivityNonNull(), 0, null,
                                                Integer.valueOf(R.string.An_email_has_been_sent_to_the_address_more));
                                    } else {
                                        toastShort(R.string.Operation_failed_Try_again_later);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    private void onLoginSelected(@Nullable String facebookToken) {
        // A non-null token marks a Facebook login. Email and password validation are then skipped,
        // but the field contents are still passed to authorize with the token.
        boolean loginViaFacebook = facebookToken != null;
        L.i("onLoginSelected, token", facebookToken);

        String email = mViewHelper.getText(R.id.sclf_email);
        if (!loginViaFacebook && !UserRequest.isValidEmail(email)) {
            toastShort(R.string.Invalid_email);
            return;
        }

        String password = mViewHelper.getText(R.id.sclf_password);
        if (!loginViaFacebook && !isValidPassword(password)) {
            toastShort(R.string.Invalid_password);
            return;
        }

        mViewHelper.fadeIn(true, R.id.sclf_working);

        Activity activity = getActivityNonNull();
        CloudServerType serverType = getSelectedCloudServerType();
        WahooCloudClient client = new WahooCloudClient(activity);

        L.i(">> WahooCloudClient authorize in onLoginSelected");
        client.authorize(email, password, serverType, facebookToken, new WahooCloudClient.AuthorizeCloudListener() {

            @Override
            public void onAuthorize(@NonNull NetResult netResult, @Nullable CloudUser cloudUser) {
                final boolean ok = cloudUser != null;

                L.ie(ok, "<< WahooCloudClient onAuthorize in onLoginSelected", ToString.ok(ok), netResult, cloudUser);

                if (ok) {
                    getParent().closeStdCloudLoginFragment();
                } else {
                    // HTTP 401 is reported as an invalid password. Any other code, including the
                    // -1 default when there is none, gives the generic login failure.
                    int responseCode = netResult.getHttpRspCode(-1);
                    if (responseCode == 401) {
                        toastShort(R.string.Invalid_password);
                    } else {
                        toastShort(R.string.Failed_to_login);
                    }

                }

                mViewHelper.fadeOutGone(true, R.id.sclf_working);
            }

            // This overload is left empty; only the NetResult overload closes the fragment or
            // reports errors.
            @Override
            public void onAuthorize(boolean isAuthorized) {
            }
        });
    }

    private void onSwitchToCreateClicked() {
        // The flag changes before the animation starts, so a click on the action button during the
        // transition already uses create mode. The form layout is then redrawn through refreshView
        // inside AnimationHelper.fadeOutIn.
        mLoginMode = false;
        AnimationHelper.fadeOutIn(new Runnable() {

            @Override
            public void run() {
                refreshView();
            }
        }, findViewByIdNonNull(R.id.sclf_layout));
    }

    private void onSwitchToLoginClicked() {
        // Mirrors onSwitchToCreateClicked: the flag is set first and the fields are swapped back
        // through refreshView within the same animation call.
        mLoginMode = true;
        AnimationHelper.fadeOutIn(new Runnable() {

            @Override
            public void run() {
                refreshView();
            }
        }, findViewByIdNonNull(R.id.sclf_layout));
    }

    /**
     * Login mode hides the name and confirmation fields and the switch-to-login link, and shows
     * the create and forgot links. Create mode does the reverse, and field contents are kept
     * either way.
     */
    private void refreshView() {
        if (mLoginMode) {
            mViewHelper.setGone(R.id.sclf_first_layout,
                    R.id.sclf_last_layout,
                    R.id.sclf_password_conf_layout);
            mViewHelper.setVisible(R.id.sclf_switch_to_create,
                    R.id.sclf_forgot);
            mViewHelper.setGone(R.id.sclf_switch_to_login);
        } else {
            mViewHelper.setVisible(R.id.sclf_first_layout,
                    R.id.sclf_last_layout,
                    R.id.sclf_password_conf_layout);
            mViewHelper.setGone(R.id.sclf_switch_to_create,
                    R.id.sclf_forgot);
            mViewHelper.setVisible(R.id.sclf_switch_to_login);
        }

        // Rechecked on every refresh, meaning each resume and each mode switch, so a configuration
        // change shows up without rebuilding the view.
        if (StdCfgManager.get().isUserWahooCloudStagingPermitted()) {
            mViewHelper.setVisible(R.id.sclf_server_type);
        } else {
            mViewHelper.setGone(R.id.sclf_server_type);
        }
    }

    @NonNull
    public static StdCloudLoginFragment create(boolean showSkip) {
        StdCloudLoginFragment result = new StdCloudLoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("showSkip", showSkip);
        result.setArguments(args);
        return result;
    }

}
