/*
 * Hosts an OAuth sign-in page in a WebView and hands the outcome back to the caller as an activity
 * result. onCreate builds the WebView, clears cookies and calls initWebViewUrl, which by default
 * loads the share site's authorize URL and records its state parameter; subclasses override that
 * hook and onUrl. Every navigation passes through onUrl: URLs that do not match the redirect URL
 * are loaded again in the same view, while a matching redirect is checked for state and then gives
 * either an access token directly or a code exchanged through ShareSite.authorize. All outcomes
 * end in onAuthenticationSuccess or onAuthenticationFailed, which set the result with the share
 * site type and finish.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdActivity;
import com.ralrevio.support.view.StdActionBarUtils;
import com.ralrevio.support.view.ThemeHelper;

import java.util.Locale;

public class ShareSiteOAuthLoginActivity extends StdActivity {
    private static final Logger L = new Logger("ShareSiteOAuthLoginActivity");

    /**
     * Result code for every failure path, including back press; success uses RESULT_OK, and both
     * results carry the share site type under "shareSiteType".
     */
    public static final int RESULT_AUTHORIZATION_FAIL = 1;

    /**
     * Created on first use by getShareSite and reused afterwards, so a token set during onUrl
     * stays on the same instance.
     */
    private ShareSite mShareSite = null;

    /** The state sent with the authorization request that this page loaded, if any. */
    @Nullable
    private String mState = null;

    /**
     * The type stored under "shareSiteType" is what getShareSiteType later reads back; without it
     * the generic activity cannot pick a site.
     */
    public static void launch(@NonNull Activity activity, @NonNull ShareSiteType shareSiteType, int requestCode) {
        Intent intent = new Intent(activity, ShareSiteOAuthLoginActivity.class);
        intent.putExtra("shareSiteType", shareSiteType);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launch(@NonNull Fragment fragment, @NonNull ShareSiteType shareSiteType, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ShareSiteOAuthLoginActivity.class);
        intent.putExtra("shareSiteType", shareSiteType);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Nullable
    public static ShareSiteType getShareSiteTypeFromIntent(@NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        return (ShareSiteType) bundle.get("shareSiteType");
    }

    @Override
    public void onBackPressed() {
        // Back press reports failure without a toast, so the caller sees RESULT_AUTHORIZATION_FAIL
        // rather than a plain cancel.
        onAuthenticationFailed(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        L.i("onCreate");
        ThemeHelper.setTheme(this);
        // Window features must be requested before content is set, so this comes before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The client below cancels every navigation and hands it to onUrl.
        webView.setWebViewClient(mWebViewClient);
        setContentView(webView);

        // Clear any existing cookies before loading the login page
        CookieManager.getInstance().removeAllCookie();

        // Overridable hook; a subclass may load a URL later from a callback or load nothing at
        // all.
        initWebViewUrl(webView);

        StdActionBarUtils.setTitle(this, getShareSiteType().getNameId());
    }

    @NonNull
    protected ShareSiteType getShareSiteType() {
        ShareSiteType shareSiteType = getShareSiteTypeFromIntent(getIntent());
        if (shareSiteType != null)
            return shareSiteType;

        // Reached only when the intent has no "shareSiteType" extra; subclasses with a fixed site
        // override this method instead.
        throw new AssertionError("Forgot to set shareSiteType");
    }

    protected void initWebViewUrl(@NonNull WebView webView) {
        // Get the authorize URL
        String authorizeUrl = getShareSite().getAuthorizeUrl();
        L.i("initWebViewUrl authorizeUrl=", authorizeUrl);
        // Null when the authorize URL has no state parameter, in which case onUrl skips the state
        // check.
        mState = Uri.parse(authorizeUrl).getQueryParameter("state");
        webView.loadUrl(authorizeUrl);
    }

    /**
     * The flag only controls the toast; the failure result and finish happen either way.
     */
    protected void onAuthenticationFailed(boolean toast) {
        L.e("onAuthenticationFailed");
        if (toast)
            Toast.makeText(this, R.string.share_username_password_incorrect, Toast.LENGTH_LONG).show();

        Intent intent = new Intent();
        intent.putExtra("shareSiteType", getShareSiteType());
        setResult(RESULT_AUTHORIZATION_FAIL, intent);
        finish();
    }

    protected void onAuthenticationFailed() {
        onAuthenticationFailed(true);
    }

    protected void onAuthenticationSuccess() {
        L.i("onAuthenticationSuccess");

        Intent intent = new Intent();
        intent.putExtra("shareSiteType", getShareSiteType());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        L.i("onDestroy");
        super.onDestroy();
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {
            Uri uri = Uri.parse(url);
            onUrl(view, uri);
            return true;
        }
    };

    protected void onUrl(@NonNull WebView view, @NonNull Uri uri) {
        String url = uri.toString();
        ShareSite shareSite = getShareSite();
        // Both sides are lowercased with Locale.US, so the prefix match ignores letter case.
        String lowerCaseRedirectUrl = shareSite.getRedirectUrl().toLowerCase(Locale.US);

        L.i("======");
        L.i("shouldOverrideUrlLoading expected redirect:", lowerCaseRedirectUrl);
        L.i("shouldOverrideUrlLoading actual redirect:", url);
        L.i("======");

        if (url.toLowerCase(Locale.US).startsWith(lowerCaseRedirectUrl)) {
            L.i("shouldOverrideUrlLoading redirect match");
            // A redirect must carry back the state of this page's request, else it answers another
            // sign-in and is refused.
            if ((mState != null) && !mState.equals(uri.getQueryParameter("state"))) {
                onAuthenticationFailed(true);
                return;
            }
            // An access token in the query ends the flow at once; only when it is absent is a
            // "code" parameter looked for and exchanged.
            String accessToken = uri.getQueryParameter("access_token");
            if (accessToken != null) {
                L.i("shouldOverrideUrlLoading accessToken found");
                shareSite.setAccessToken(accessToken);
                onAuthenticationSuccess();
            } else {
                String requestToken = uri.getQueryParameter("code");
                if (requestToken != null) {
                    L.i("shouldOverrideUrlLoading requestToken found, requesting accessToken");
                    // The exchange is asynchronous; the activity stays open until the listener
                    // reports success or failure.
                    shareSite.authorize(new ShareSite.AuthorizeListener() {
                        @Override
                        public void onAuthorize(boolean success) {
                            if (success) {
                                onAuthenticationSuccess();
                            } else {
                                onAuthenticationFailed(true);
                            }
                        }
                    }, requestToken);
                } else {
                    L.e("shouldOverrideUrlLoading accessToken/requestToken not found");
                    onAuthenticationFailed(true);
                }
            }
        } else {
            // The original load was cancelled by returning true, so non-redirect pages must be
            // loaded explicitly to keep the sign-in flow going.
            view.loadUrl(url);
        }
    }

    @NonNull
    protected ShareSite getShareSite() {
        // Resolving the type here means the first call throws the AssertionError if the intent
        // lacks a type.
        if (mShareSite == null) {
            ShareSiteType shareSiteType = getShareSiteType();
            mShareSite = shareSiteType.createShareSite(this);
        }
        return mShareSite;
    }
}
