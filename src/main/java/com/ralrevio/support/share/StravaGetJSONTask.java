/*
 * Fetches JSON from a URL through the base task, adding the Strava access token as an
 * Authorization header when the connection is customized.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;

import java.net.HttpURLConnection;

class StravaGetJSONTask extends com.ralrevio.support.share.GetJSONTask {

	@NonNull
	private final String accessToken;

	public StravaGetJSONTask(@NonNull String urlStr, @NonNull String accessToken) {
		super(urlStr);
		this.accessToken = accessToken;
	}

	@Override
	protected void onCustomizeConnection(@NonNull HttpURLConnection connection) {
		// The parent's customization runs first, so this header is added on top of its settings.
		super.onCustomizeConnection(connection);
		
		connection.setRequestProperty("Authorization", "access_token " + accessToken);
	}
}
