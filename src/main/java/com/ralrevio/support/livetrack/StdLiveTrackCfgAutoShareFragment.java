/*
 * Lets the user switch automatic posting of live-track links to Facebook and Twitter, and open the
 * email list editor. Checking a box starts the matching sign-in. Facebook results come back
 * through the CallbackManager registered in onCreate, which onActivityResult feeds with every
 * request code except the Twitter one. The Twitter login activity returns under
 * REQUEST_CODE_TWITTER. Each outcome is written to the StdCfgManager flags, refreshView redraws
 * both checkboxes from those flags, and navigation goes through the host activity's Parent
 * interface.
 */
package com.ralrevio.support.livetrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.ShareSiteTwitterLoginActivity;
import com.ralrevio.support.share.TwitterClient;
import com.ralrevio.support.view.StdListViewItem;

import java.util.Collections;
import java.util.List;

public class StdLiveTrackCfgAutoShareFragment extends StdFragment {
    
    /**
     * Host activities implement this to carry out navigation that the fragment requests.
     */
    public static interface Parent {
        void launchStdLiveTrackEmailListFragment();
        void closeStdLiveTrackCfgAutoShareFragment();
    }
    
    private static final @NonNull Logger L = new Logger("StdLiveTrackCfgAutoShareFragment");

    private StdListViewItem mFaceBook;
    private StdListViewItem mEmail;
    private StdListViewItem mTwitter;
    
    /**
     * Separates the Twitter login result from Facebook's requests in onActivityResult.
     */
    private static final int REQUEST_CODE_TWITTER = 4321;

    private CallbackManager mFacebookCallbackManager;
    
    private TwitterClient mTwitterClient;

    /**
     * Every outcome sets the Facebook auto-post flag: cancel and error leave it false, and an
     * error also logs out and shows the error's message when it has one.
     */
    private final @NonNull FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        
        @Override
        public void onCancel() {
            L.i("<< FacebookCallback onCancel");
            StdCfgManager.get().setUserAutoPostLtLinkToFacebook(false);
        }

        @Override
        public void onError(FacebookException error) {
            L.i("<< FacebookCallback onError", error);
            LoginManager.getInstance().logOut();
            StdCfgManager.get().setUserAutoPostLtLinkToFacebook(false);
            
            if (error != null) {
                String errMsg = error.getLocalizedMessage();
                if (errMsg != null) {
                    toastShort(errMsg);
                }
            }
        }

        @Override
        public void onSuccess(LoginResult result) {
            L.i("<< FacebookCallback onSuccess");
            StdCfgManager.get().setUserAutoPostLtLinkToFacebook(true);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode != REQUEST_CODE_TWITTER) {
            // Any other request code is handed to the Facebook manager, which handles the login
            // started in onAutoPostToFacebookCheckChanged.
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            // RESULT_OK enables Twitter posting; any other result, including a cancelled login,
            // disables it.
            if (resultCode == Activity.RESULT_OK) {
                L.i("onActivityResult REQUEST_CODE_TWITTER RESULT_OK");
                StdCfgManager.get().setUserAutoPostLtLinkToTwitter(true);
            } else {
                L.e("onActivityResult REQUEST_CODE_TWITTER bad resultCode", resultCode);
                StdCfgManager.get().setUserAutoPostLtLinkToTwitter(false);
            }
            
            refreshView();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a network the fragment asks its host to close and returns before creating the
        // Facebook and Twitter clients, leaving them null; refreshView checks mTwitterClient for
        // this case.
        if (!isNetworkAvailableWithToast()) {
            L.e("onCreate no network");
            getParent().closeStdLiveTrackCfgAutoShareFragment();
            return;
        }
        
        mFacebookCallbackManager = CallbackManager.Factory.create();
        // Registered on the shared LoginManager instance so that logins started from this fragment
        // report to mFacebookCallback.
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);
        
        mTwitterClient = new TwitterClient(getActivityNonNull());
    }

    @Override
    public @NonNull View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.std_livetrack_cfg_autoshare_fragment, container, false);

        mFaceBook = (StdListViewItem) findViewByIdNonNull(mainView, R.id.bc_ltapsf_facebook);
        mFaceBook.setIcon(R.drawable.ic_share_facebook);
        mFaceBook.setOnStdListViewItemCheckedChangedListener(new StdListViewItem.OnStdListViewItemCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull StdListViewItem item, boolean isChecked) {
                onAutoPostToFacebookCheckChanged(isChecked);
            }
        });

        mTwitter = (StdListViewItem) findViewByIdNonNull(mainView, R.id.bc_ltapsf_twitter);
        mTwitter.setIcon(R.drawable.ic_share_twitter);
        mTwitter.setOnStdListViewItemCheckedChangedListener(new StdListViewItem.OnStdListViewItemCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull StdListViewItem item, boolean isChecked) {
                onAutoPostToTwitterCheckChanged(isChecked);
            }
        });
        
        mEmail = (StdListViewItem) findViewByIdNonNull(mainView, R.id.bc_ltapsf_email);
        mEmail.setIcon(R.drawable.ic_email_black_48dp);
        mEmail.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem item) {
                onEditEmailAddressesSelected();
            }
        });
        
        View nextView = findViewByIdNonNull(mainView, R.id.bc_ltapsf_next);
        // Only the first-launch flow shows Next, and tapping it asks the host to close this
        // fragment.
        if (getArgumentsNonNull().getBoolean("isFirstLaunch", false)) {
            nextView.setVisibility(View.VISIBLE);
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParent().closeStdLiveTrackCfgAutoShareFragment();
                }
            });
        } else {
            nextView.setVisibility(View.GONE);
        }

        return mainView;
    }

    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();
        // Redraws on every resume, which also picks up flags changed by the Facebook callback
        // while the login screen was in front.
        refreshView();
    }

    protected void onEditEmailAddressesSelected() {
        getParent().launchStdLiveTrackEmailListFragment();
    }

    private @NonNull Parent getParent() {
        // getActivityNotFinished can return null, which makes instanceof false, so the no-op
        // Parent below is returned and callers never check for null.
        Activity activity = getActivityNotFinished();
        
        if (activity instanceof Parent) {
            return (Parent) activity;
        } else {
            L.e("getParent no parent");
            return new Parent() {
                @Override
                public void launchStdLiveTrackEmailListFragment() {
                }
                @Override
                public void closeStdLiveTrackCfgAutoShareFragment() {
                }
            };
        }
    }

    private void onAutoPostToFacebookCheckChanged(boolean isChecked) {
        if (!isNetworkAvailableWithToast()) {
            L.w("onAutoPostToFacebookCheckChanged no network");
            // Redrawing from the stored flags undoes the checkbox change the user just made.
            refreshView();
            return;
        }
        
        if (isChecked) {
            List<String> publishActions = Collections.singletonList("publish_actions");
            // The flag is not set here; only mFacebookCallback's onSuccess turns it on.
            LoginManager.getInstance().logInWithPublishPermissions(StdLiveTrackCfgAutoShareFragment.this, publishActions);
        } else {
            StdCfgManager.get().setUserAutoPostLtLinkToFacebook(false);
        }
    }

    private void onAutoPostToTwitterCheckChanged(boolean isChecked) {
        if (!isNetworkAvailableWithToast()) {
            L.w("onAutoPostToTwitterCheckChanged no network");
            refreshView();
            return;
        }
        
        if (isChecked) {
            // An existing authorization enables posting at once; otherwise the login activity is
            // launched after a 300 ms delay.
            if (mTwitterClient.isAuthorized()) {
                StdCfgManager.get().setUserAutoPostLtLinkToTwitter(true);
                refreshView();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may lose its activity during the delay, so the launch is
                        // skipped when getActivityNotFinished returns null.
                        if (getActivityNotFinished() == null)
                            return;
                        
                        ShareSiteTwitterLoginActivity.launch(StdLiveTrackCfgAutoShareFragment.this, REQUEST_CODE_TWITTER);
                    }
                }, 300);
            }
        } else {
            // Unchecking also drops the Twitter authorization, so checking again requires a new
            // login.
            mTwitterClient.deauthorize();
            StdCfgManager.get().setUserAutoPostLtLinkToTwitter(false);
            refreshView();
        }
    }
    
    private void refreshView() {
        // Null only when onCreate returned early for lack of network; the checkboxes are then left
        // as inflated.
        if (mTwitterClient == null) {
            L.e("refreshView null mTwitterClient");
            return;
        }
        
        StdCfgManager manager = StdCfgManager.get();
        // setCheckedNoCallback keeps the checked-change listeners from firing, which would
        // otherwise start a login or clear a flag again.
        mFaceBook.setCheckedNoCallback(manager.isUserAutoPostLtLinkToFacebook());
        
        boolean aptp = manager.isUserAutoPostLtLinkToTwitter();
        boolean authorized = mTwitterClient.isAuthorized();
        
       // Twitter shows as checked only when both the flag is set and the client is still
       // authorized, so a set flag with a lost authorization shows unchecked.
       mTwitter.setCheckedNoCallback(aptp && authorized);
    }
    
    /**
     * isFirstLaunch goes into the arguments Bundle, which onCreateView reads to decide whether the
     * Next button is shown.
     */
    public static @NonNull StdLiveTrackCfgAutoShareFragment create(boolean isFirstLaunch) {
        StdLiveTrackCfgAutoShareFragment fragment = new StdLiveTrackCfgAutoShareFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFirstLaunch", isFirstLaunch);
        fragment.setArguments(args);
        return fragment;
    }
}
