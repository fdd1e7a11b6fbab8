/*
 * Wraps an org.json JSONObject and reads, writes and removes its values through static JsonHelper
 * methods, always passing the wrapped object as the first argument. There are two read families.
 * The get* methods build on JsonHelper.optNumber, optString and optBoolean and convert the result
 * here. The query* methods forward straight to matching JsonHelper query methods. Each lookup has
 * a nullable form and a form that takes a default, and queryTimeInstant_ISO8601 turns the Date
 * that JsonHelper parses into a TimeInstant.
 */
package com.ralrevio.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 *  JSONObject where date queries support ISO8601 and null usually returned instead of Exception.
 */
public class JsonObject {
	
	/**
	 * Checked exception whose message is the name given to the constructor.
	 */
	@SuppressWarnings("serial")
	public static class MissingJsonObjectDataException extends Exception {
		
		public MissingJsonObjectDataException(@NonNull String name) {
			super(name);
		}
	}
	
	/**
	 * Holds the very instance given to the constructor, not a copy, so changes made through put
	 * and remove show up in getRaw and in any other reference to it, and the reverse.
	 */
	@NonNull
	private final JSONObject mJson;
	
	public JsonObject(@NonNull JSONObject json) {
		mJson = json;
	}
	
	public boolean put(@NonNull String name, @NonNull Object value) {
		return JsonHelper.put(mJson, name, value);
	}

	@Nullable
	public Integer getInteger(@NonNull String name) {
		Number number = JsonHelper.optNumber(mJson, name);
		// Narrowing through intValue drops any fraction, so a returned number of 2.7 gives 2.
		return (number != null) ? number.intValue() : null;
	}

	/**
	 * The default applies only when getInteger(name) returns null; for example, with no number
	 * found and defaultValue 5 the result is 5, while a found 0 stays 0.
	 */
	public int getInteger(@NonNull String name, int defaultValue) {
		Integer value = getInteger(name);
		return (value != null) ? value : defaultValue;
	}

	@Nullable
	public Double getDouble(@NonNull String name) {
		Number number = JsonHelper.optNumber(mJson, name);
		return (number != null) ? number.doubleValue() : null;
	}

	/**
	 * Same fallback rule as the int overload: a null from getDouble becomes defaultValue, and any
	 * number found, including 0.0, is returned as is.
	 */
	public double getDouble(@NonNull String name, double defaultValue) {
		Double value = getDouble(name);
		return (value != null) ? value : defaultValue;
	}


	@Nullable
	public String getString(@NonNull String name) {
		return JsonHelper.optString(mJson, name);
	}

	@NonNull
	public String getString(@NonNull String name, @NonNull String defaultValue) {
		// Only null triggers the fallback, so an empty string returned by getString is passed
		// through unchanged.
		String value = getString(name);
		return (value != null) ? value : defaultValue;
	}

	@Nullable
	public Boolean getBoolean(@NonNull String name) {
		return JsonHelper.optBoolean(mJson, name);
	}
	
	public boolean getBoolean(@NonNull String name, boolean defaultValue) {
		// Unboxing happens only after the null check, so a missing value yields defaultValue
		// instead of a NullPointerException.
		Boolean value = getBoolean(name);
		return (value != null) ? value : defaultValue;
	}

	@NonNull
	public JSONObject getRaw() {
		return mJson;
	}

    @Override
    @NonNull
    public String toString() {
        return "JsonObject [" + mJson + "]";
    }

    // Delegates
	
	@Nullable
	public Object remove(@NonNull String name) {
		return JsonHelper.remove(mJson, name);
	}
	
	@Nullable
	public JSONObject queryJSONObject(@NonNull String name) {
		return JsonHelper.queryJSONObject(mJson, name);
	}

	@Nullable
	public JSONArray queryJSONArray(@NonNull String name) {
		return JsonHelper.queryJSONArray(mJson, name);
	}

	@Nullable
	public JsonObject queryJsonObject(@NonNull String name) {
		return JsonHelper.queryJsonObject(mJson, name);
	}

	@Nullable
	public JsonArray queryJsonArray(@NonNull String name) {
		return JsonHelper.queryJsonArray(mJson, name);
	}
	
	@Nullable
	public Number queryNumber(@NonNull String name) {
		return JsonHelper.queryNumber(mJson, name);
	}

	@NonNull
	public Number queryNumber(@NonNull String name, @NonNull Number defaultValue) {
		return JsonHelper.queryNumber(mJson, name, defaultValue);
	}

	@Nullable
	public Integer queryInt(@NonNull String name) {
		return JsonHelper.queryInt(mJson, name);
	}

	public int queryInt(@NonNull String name, int defaultValue) {
		return JsonHelper.queryInt(mJson, name, defaultValue);
	}

	@Nullable
	public Long queryLong(@NonNull String name) {
		return JsonHelper.queryLong(mJson, name);
	}

	public long queryLong(@NonNull String name, long defaultValue) {
		return JsonHelper.queryLong(mJson, name, defaultValue);
	}

	@Nullable
	public Double queryDouble(@NonNull String name) {
		return JsonHelper.queryDouble(mJson, name);
	}

	public double queryDouble(@NonNull String name, double defaultValue) {
		return JsonHelper.queryDouble(mJson, name, defaultValue);
	}

	@Nullable
	public Boolean queryBool(@NonNull String name) {
		return JsonHelper.queryBool(mJson, name);
	}

	public boolean queryBool(@NonNull String name, boolean defaultValue) {
		return JsonHelper.queryBool(mJson, name, defaultValue);
	}

	@Nullable
	public String queryString(@NonNull String name) {
		return JsonHelper.queryString(mJson, name);
	}

	@NonNull
	public String queryString(@NonNull String name, @NonNull String defaultValue) {
		return JsonHelper.queryString(mJson, name, defaultValue);
	}

	@Nullable
	public TimeInstant queryTimeInstant_ISO8601(@NonNull String name) {
		// Date parsing is left to JsonHelper; when it returns null, this method returns null
		// instead of a TimeInstant.
		Date date = JsonHelper.queryISO8601Date(mJson, name);
		return (date != null) ? TimeInstant.fromDate(date) : null;
	}
}
