/*
 * Twitter sign-in built on the generic OAuth activity, with the site fixed to TWITTER.
 * initWebViewUrl asks TwitterClient for an authentication URL asynchronously and loads it, or
 * fails when none comes back. onUrl treats a URL containing "oauth_verifier=" as the callback,
 * checks its prefix and verifier, then passes the verifier to ShareSite.authorize, whose listener
 * decides success or failure; any other URL is loaded in the WebView.
 */
package com.ralrevio.support.share;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;

public class ShareSiteTwitterLoginActivity extends ShareSiteOAuthLoginActivity {
	@NonNull
	private static final Logger L = new Logger("ShareSiteTwitterLoginActivity");

	public static void launch(@NonNull Fragment fragment, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(), ShareSiteTwitterLoginActivity.class);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void launch(@NonNull Activity activity, int requestCode) {
		Intent intent = new Intent(activity, ShareSiteTwitterLoginActivity.class);
		activity.startActivityForResult(intent, requestCode);

	}

	@Override
	@NonNull
	protected ShareSiteType getShareSiteType() {
		return ShareSiteType.TWITTER;
	}

	@Override
	protected void initWebViewUrl(@NonNull final WebView webView) {
		L.i(">> TwitterClient getTwitterAuthenticationUrl in initWebViewUrl");

		// The URL arrives later through the callback, so the WebView stays empty until then.
		TwitterClient client = new TwitterClient(getActivity());
		client.getTwitterAuthenticationUrl(new TwitterClient.AuthenticationUrlCallback() {
			@Override
			public void onComplete(final @Nullable String authUrl) {
				boolean ok = authUrl != null;
				L.ie(ok, "<< TwitterClient getTwitterAuthenticationUrl onComplete in initWebViewUrl",
						ToString.ok(ok), authUrl);
				// The callback can arrive after the activity has started finishing; then nothing
				// is loaded and no result is set.
				if (isFinishing()) {
					L.e("onComplete no activity");
				} else {
					if (authUrl != null) {
						webView.loadUrl(authUrl); // display the twitter login page
					} else {
						onAuthenticationFailed(true);
					}
				}
			}
		});

	}

	/*
	 * The callback URL contains an 'oauth_token' and an 'oauth_verifier'
	 * parameter; the verifier is used to authorize the share site.
	 */
	@Override
	protected void onUrl(@NonNull WebView view, @NonNull Uri uri) {
		String url = uri.toString();

		// A plain substring test anywhere in the URL; onOauthVerifierUrl then rejects anything not
		// starting with the expected callback prefix.
		if (url.contains("oauth_verifier=")) { // comparing to the callback URL
			onOauthVerifierUrl(url);
		} else {
			view.loadUrl(url); // otherwise load the URL in the WebView
		}
	}

	private void onOauthVerifierUrl(@NonNull String url) {
		// A URL with a verifier but the wrong prefix counts as failure, not as another page to
		// load.
		if (TextUtils.isEmpty(url) || !url.startsWith("https://www.callback.example")) {
			L.e("onOauthVerifierUrl bad verifierUrl", url);
			onAuthenticationFailed(true);
			return;
		}

		Uri uri = Uri.parse(url);
		String verifier = uri.getQueryParameter("oauth_verifier");
		// A missing or empty "oauth_verifier" value fails the sign-in before any authorize call is
		// made.
		if (TextUtils.isEmpty(verifier)) {
			L.e("onOauthVerifierUrl bad verifier", verifier);
			onAuthenticationFailed(true);
			return;
		}

		L.i("onOauthVerifierUrl", url, verifier);

		L.i(">> TwitterClient authorize in onOauthVerifierUrl");

		ShareSite shareSite = getShareSite();
		shareSite.authorize(new ShareSite.AuthorizeListener() {
			@Override
			public void onAuthorize(boolean success) {
				L.ie(success, "<< TwitterClient onAuthorize in onOauthVerifierUrl", ToString.ok(success));
				if (success)
					onAuthenticationSuccess();
				else
					onAuthenticationFailed(true);
			}
		}, verifier);
	}
}
