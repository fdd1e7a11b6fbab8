/*
 * Builds a JSON object body for PUT or POST through chainable add and set calls, and sends its
 * toString text as the request body; replies are always parsed in memory as REQ_JSON_STR.
 */
package com.ralrevio.common.net;

import android.support.annotation.NonNull;

import com.ralrevio.common.io.JsonHelper;

import org.json.JSONObject;

public class NetRequestJson extends NetRequest {

	@NonNull
	private JSONObject mRequestJson = new JSONObject();

	public NetRequestJson(	@NetRequestMethod.NetRequestMethodEnum final int method,
							@NonNull String url) {
		super(method, url, NetRequestType.REQ_JSON_STR);
	}

	@NonNull
	public NetRequestJson add(@NonNull String key1, @NonNull String key2, @NonNull Object obj) {
		// Nests under key1: add("user", "name", "x") yields {"user":{"name":"x"}}, and a later
		// call with key1 "user" adds to that same inner object.
		JSONObject json = mRequestJson.optJSONObject(key1);
		if (json == null) {
			json = new JSONObject();
			JsonHelper.put(mRequestJson, key1, json);
		}
		JsonHelper.put(json, key2, obj);
		return this;
	}

	@NonNull
	public NetRequestJson add(@NonNull String key, @NonNull Object obj) {
		JsonHelper.put(mRequestJson, key, obj);
		return this;
	}

	@NonNull
	public NetRequestJson set(@NonNull JSONObject json) {
		// Keeps the given object itself, so later add calls change it as well.
		mRequestJson = json;
		return this;
	}

	@NonNull
	public NetRequestJson set(@NonNull String key, @NonNull JSONObject json) {
		JsonHelper.put(mRequestJson, key, json);
		return this;
	}

	@Override
	@NonNull
	protected String getRequestContent() {
		return mRequestJson.toString();
	}

}
