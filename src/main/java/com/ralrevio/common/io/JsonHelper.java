/*
 * Static helpers for loading, querying, converting and saving org.json trees, plus token readers
 * for android JsonReader. Stream loaders read the whole input into a string with
 * StreamHelper.fromStream, then parse it. They log and return null when reading or parsing fails.
 * Every query method funnels into the private query(jsonObject, query, remove), which walks a
 * colon-separated path through objects and array indexes. Typed variants then convert the result
 * with toNumber, toBoolean or an instanceof check, falling back to null or a default. Files are
 * written either through a recursive JsonWriter walk, which deletes the file on failure, or as
 * toString() text through gzip.
 */
package com.ralrevio.common.io;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Convert;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Single logger shared by every static method for error and verbose output.
     */
    @NonNull
    private static final Logger L = new Logger("JsonHelper");

    /**
     * The caller's closeOnCompletion flag is passed straight to StreamHelper. Null comes back when
     * the stream can't be read or when its text is not a JSON array, for example an object.
     */
    @Nullable
    public static JSONArray arrayFromStream(@Nullable InputStream inputStream, boolean closeOnCompletion) {
        String fromStream = StreamHelper.fromStream(inputStream, closeOnCompletion);
        if (fromStream == null) {
            L.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }
        try {
            return new JSONArray(fromStream);
        } catch (JSONException e) {
            L.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An Integer counts as true only when it is above zero, so 0 and -1 both give false. Any other
     * type is logged and the default is kept, including Long, String "true" and the explicit
     * JSONObject.NULL. A missing key returns the default silently.
     */
    public static boolean bool(@NonNull JSONObject jsonObject, @NonNull String name, boolean defaultValue) {
        final Object obj = jsonObject.opt(name);
        if (obj != null) {
            if (obj instanceof Boolean) {
                defaultValue = (Boolean) obj;
            } else if (obj instanceof Integer) {
                defaultValue = ((int) obj) > 0;
            } else {
                L.es("Unexpected type for " + name + " " + obj.getClass().getSimpleName());
            }
        }
        return defaultValue;
    }

    /**
     * Makes a deep copy by serializing to text and parsing it back, so nested objects are not
     * shared with the source. Any exception during the round trip is logged and gives null.
     */
    @Nullable
    public static JSONObject copy(@NonNull JSONObject jsonObject) {
        try {
            return new JSONObject(jsonObject.toString());
        } catch (Exception e) {
            L.e("copy Exception", e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * fromStream is called with closeOnCompletion true, so the file stream is closed by
     * StreamHelper. A missing or unopenable file is logged and gives null.
     */
    @Nullable
    public static JSONObject fromFile(@NonNull File file) {
        JSONObject rval = null;

        try {
            rval = fromStream(new FileInputStream(file), true);
        } catch (FileNotFoundException e) {
            L.e("fromStream FileNotFoundException", e.getMessage());
            e.printStackTrace();
        }

        return rval;
    }

    /**
     * Same flow as arrayFromStream, but it requires the text to be a JSON object.
     */
    @Nullable
    public static JSONObject fromStream(@Nullable InputStream inputStream, boolean closeOnCompletion) {
        String fromStream = StreamHelper.fromStream(inputStream, closeOnCompletion);

        if (fromStream == null) {
            L.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }
        try {
            return new JSONObject(fromStream);
        } catch (JSONException e) {
            L.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * org.json throws JSONException when the index has no value, for example when it is out of
     * range. That case becomes null with a stack trace but no logger entry.
     */
    @Nullable
    public static Object get(@NonNull JSONArray jsonArray, int index) {
        try {
            return jsonArray.get(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static JsonObject getJsonObject(@NonNull JSONArray jsonArray, int index) {
        // Elements that are not objects give null rather than an exception, and so do missing
        // indexes, because get returns null for them.
        final Object obj = get(jsonArray, index);
        return (obj instanceof JSONObject) ? new JsonObject((JSONObject) obj) : null;
    }

    public static boolean isNotNull(@Nullable Object value) {
        return !isNull(value);
    }

    public static boolean isNull(@Nullable Object value) {
        // JSON null is stored as the JSONObject.NULL sentinel rather than Java null, so both have
        // to be checked.
        return value == null || JSONObject.NULL.equals(value);
    }

    @Nullable
    public static JsonObjectOrArray jsonFromStream(@Nullable InputStream inputStream, boolean closeOnCompletion) {
        // Whether the text becomes an object or an array is left to JsonObjectOrArray.create. This
        // method only handles the failed stream read.
        String fromStream = StreamHelper.fromStream(inputStream, closeOnCompletion);

        if (fromStream == null) {
            L.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }

        return JsonObjectOrArray.create(fromStream);
    }

    /**
     * Unlike fromStream, a parse failure here is neither logged nor printed; the caller only sees
     * null.
     */
    @Nullable
    public static JSONObject newJSONObject(@NonNull String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Must be called while the reader is positioned at a property name inside an object. The
     * IOException from the reader is rethrown as JSONException, so callers handle a single
     * exception type.
     */
    @NonNull
    public static String nextName(@NonNull JsonReader reader) throws JSONException {
        try {
            String name = reader.nextName();
            if (name != null) {
                return name;
            }
            throw new JSONException("No name");
        } catch (IOException e) {
            e.printStackTrace();
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static Boolean optBoolean(@NonNull JSONObject jsonObject, @NonNull String name) {
        // A missing key and explicit null both give null, and the remaining cases follow
        // toBoolean.
        final Object obj = jsonObject.opt(name);
        return toBoolean(obj);
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static Number optNumber(@NonNull JSONObject jsonObject, @NonNull String name) {
        final Object obj = jsonObject.opt(name);
        return toNumber(obj);
    }

    /**
     * @return defaultValue if not found / NULL
     */
    @NonNull
    public static String optString(@NonNull JSONObject jsonObject, @NonNull String name, @NonNull String defaultValue) {
        // Non-string values also fall back to defaultValue, because the two-argument overload
        // returns null for them.
        final String value = optString(jsonObject, name);
        return (value != null) ? value : defaultValue;
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static String optString(@NonNull JSONObject jsonObject, @NonNull String name) {
        // Values are not coerced. With {"id": 5}, optString(obj, "id") returns null, not "5". An
        // empty string is returned as is here, unlike queryString, which maps it to null.
        Object obj = jsonObject.opt(name);
        if (isNull(obj)) {
            return null;
        } else if (obj instanceof String) {
            return (String) obj;
        } else {
            return null;
        }
    }

    /**
     * The new value is always stored, even when the method returns false. The return value reports
     * whether the stored value changed: true for a new key or a different value, and false for an
     * equal value or a JSONException, such as one raised by a non-finite double.
     */
    public static boolean put(@NonNull JSONObject jsonObject, @NonNull String elementName, @NonNull Object value) {
        try {
            Object oldValue = jsonObject.opt(elementName);
            jsonObject.put(elementName, value);

            // If "a" holds Integer 1, putting 1 again returns false because Integer.equals
            // matches, while putting 2 returns true.
            return !(oldValue != null && oldValue.equals(value));

        } catch (JSONException e) {
            L.e("put JSONException", e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static Object query(@NonNull JSONObject jsonObject, @NonNull String query) {
        // Read-only path lookup. For example "items:0:name" on {"items":[{"name":"x"}]} returns
        // "x".
        return query(jsonObject, query, false);
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static Boolean queryBool(@NonNull JSONObject jsonObject, @NonNull String query) {
        // Path results go through toBoolean, so an Integer 1 at the path yields TRUE and a string
        // yields null.
        return toBoolean(query(jsonObject, query));
    }

    /**
     * @return defaultValue if not found / NULL
     */
    public static boolean queryBool(@NonNull JSONObject jsonObject, @NonNull String query, boolean defaultValue) {
        final Boolean value = queryBool(jsonObject, query);
        return (value != null) ? value : defaultValue;
    }

    /**
     * @return defaultValue if not found / NULL
     */
    public static double queryDouble(@NonNull JSONObject jsonObject, @NonNull String query, double defaultValue) {
        final Double value = queryDouble(jsonObject, query);
        return (value != null) ? value : defaultValue;
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static Double queryDouble(@NonNull JSONObject jsonObject, @NonNull String query) {
        // Goes through queryNumber, so a numeric string at the path also counts, as far as
        // Convert.toNumber accepts it.
        final Number value = queryNumber(jsonObject, query);
        return (value != null) ? value.doubleValue() : null;
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static Date queryISO8601Date(@NonNull JSONObject jsonObject, @NonNull String query) {
        // Only string values are parsed. A numeric timestamp at the path yields null, as does a
        // string that toISO8601Date rejects.
        Object obj = query(jsonObject, query);
        return (obj != null && obj instanceof String) ? toISO8601Date((String) obj) : null;
    }

    /**
     * @return defaultValue if not found / NULL
     */
    public static int queryInt(@NonNull JSONObject jsonObject, @NonNull String query, int defaultValue) {
        // intValue truncates, so 3.9 becomes 3, and a Long too large for int wraps around.
        final Number number = queryNumber(jsonObject, query);
        return (number != null) ? number.intValue() : defaultValue;
    }

    /**
     * @return null if not found
     */
    @Nullable
    public static Integer queryInt(@NonNull JSONObject jsonObject, @NonNull String query) {
        final Number number = queryNumber(jsonObject, query);
        return (number != null) ? number.intValue() : null;
    }

    /**
     * @return null if not found
     */
    @Nullable
    public static JSONArray queryJSONArray(@NonNull JSONObject jsonObject, @NonNull String query) {
        // A path ending at an object, a scalar or nothing gives null rather than a cast failure.
        final Object obj = query(jsonObject, query);
        return (obj instanceof JSONArray) ? (JSONArray) obj : null;
    }

    /**
     * @return null if not found
     */
    @Nullable
    public static JSONObject queryJSONObject(@NonNull JSONObject jsonObject, @NonNull String query) {
        final Object obj = query(jsonObject, query);
        return (obj instanceof JSONObject) ? (JSONObject) obj : null;
    }

    /**
     * @return null if not found
     */
    @Nullable
    public static JsonArray queryJsonArray(@NonNull JSONObject jsonObject, @NonNull String query) {
        // Wraps the found array in the JsonArray type. Absent or non-array values give null.
        final JSONArray value = queryJSONArray(jsonObject, query);
        return (value != null) ? new JsonArray(value) : null;
    }

    /**
     * @return null if not found
     */
    @Nullable
    public static JsonObject queryJsonObject(@NonNull JSONObject jsonObject, @NonNull String query) {
        // Same as queryJsonArray, but for objects, wrapped in JsonObject.
        final JSONObject value = queryJSONObject(jsonObject, query);
        return (value != null) ? new JsonObject(value) : null;
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static Long queryLong(@NonNull JSONObject jsonObject, @NonNull String query) {
        final Number value = queryNumber(jsonObject, query);
        return (value != null) ? value.longValue() : null;
    }

    /**
     * @return defaultValue if not found / NULL
     */
    public static long queryLong(@NonNull JSONObject jsonObject, @NonNull String query, long defaultValue) {
        final Number value = queryNumber(jsonObject, query);
        return (value != null) ? value.longValue() : defaultValue;
    }

    /**
     * @return defaultValue if not found / NULL
     */
    @NonNull
    public static Number queryNumber(@NonNull JSONObject jsonObject, @NonNull String query, @NonNull Number defaultValue) {
        final Number number = queryNumber(jsonObject, query);
        return (number != null) ? number : defaultValue;
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static Number queryNumber(@NonNull JSONObject jsonObject, @NonNull String query) {
        // Every numeric query overload ends here. Missing paths, nulls and empty strings are
        // already null from query, and toNumber handles the rest.
        final Object obj = query(jsonObject, query);
        return toNumber(obj);
    }

    /**
     * @return defaultValue if not found / NULL
     */
    @NonNull
    public static String queryString(@NonNull JSONObject jsonObject, @NonNull String query, @NonNull String defaultValue) {
        final String value = queryString(jsonObject, query);
        return (value != null) ? value : defaultValue;
    }

    /**
     * @return null if not found / NULL
     */
    @Nullable
    public static String queryString(@NonNull JSONObject jsonObject, @NonNull String query) {
        // No coercion applies: a number at the path gives null. An empty string also gives null,
        // because query maps it to null first.
        Object obj = query(jsonObject, query);
        return (obj instanceof String) ? (String) obj : null;
    }

    /**
     * On a type mismatch, skipValue consumes the whole value, including any nested object or
     * array. The reader therefore stays aligned on the next property name. Every readNext method
     * relies on this: each call consumes exactly one value.
     */
    public static boolean readNextBoolean(@NonNull JsonReader reader, boolean defaultValue) throws IOException {
        if (reader.peek() != JsonToken.BOOLEAN) {
            reader.skipValue();
            return defaultValue;
        }

        return reader.nextBoolean();
    }

    /**
     * A JSON string holding a number still counts as a mismatch, because only a NUMBER token
     * passes the peek.
     */
    public static double readNextDouble(@NonNull JsonReader reader, double defaultValue) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) {
            reader.skipValue();
            return defaultValue;
        }

        return reader.nextDouble();
    }

    /**
     * @return null if value is not found, or not a valid type
     */
    @Nullable
    public static Double readNextDouble(@NonNull JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) {
            reader.skipValue();
            return null;
        }

        return reader.nextDouble();
    }

    /**
     * The peek only checks for a NUMBER token. JsonReader.nextInt still throws
     * NumberFormatException for a number that is not an exact int, such as 1.5.
     */
    public static int readNextInt(@NonNull JsonReader reader, int defaultValue) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) {
            reader.skipValue();
            return defaultValue;
        }

        return reader.nextInt();
    }

    @Nullable
    public static Integer readNextInt(@NonNull JsonReader reader) throws IOException {
        // Boxed variant: a mismatched token is skipped and reported as null instead of a default.
        if (reader.peek() != JsonToken.NUMBER) {
            reader.skipValue();
            return null;
        }

        return reader.nextInt();
    }

    /**
     * @return null if value is not found, or not a valid type
     */
    @Nullable
    public static Date readNextISO8601Date(@NonNull JsonReader reader) throws IOException {
        // Numeric tokens come back from readNextString as text, then fail to parse and give null
        // after being logged.
        String timestr = JsonHelper.readNextString(reader);
        return (timestr != null) ? toISO8601Date(timestr) : null;
    }

    /**
     * nextLong throws NumberFormatException when the number is not an exact long, as with
     * readNextInt.
     */
    public static long readNextLong(@NonNull JsonReader reader, long defaultValue) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) {
            reader.skipValue();
            return defaultValue;
        }

        return reader.nextLong();
    }

    @Nullable
    public static String readNextString(@NonNull JsonReader reader) throws IOException {
        // A NUMBER token is returned as its literal text, for example 42 becomes "42". Booleans,
        // nulls, objects and arrays are skipped and give null.
        final JsonToken next = reader.peek();

        if (next == JsonToken.STRING) {
            return reader.nextString();
        } else if (next == JsonToken.NUMBER) {
            String number = reader.nextString();
            return number;
        } else {
            reader.skipValue();
            return null;
        }
    }

    /**
     * @return The removed object, null if not found / NULL
     */
    @Nullable
    public static Object remove(@NonNull JSONObject jsonObject, @NonNull String query) {
        // Returns the value at the path and removes it from its parent. A value that is null or an
        // empty string is still removed, yet null is returned. Array elements are removed only on
        // KitKat and later.
        return query(jsonObject, query, true);
    }

    /**
     * @return null if obj is not a valid type
     */
    @Nullable
    public static Boolean toBoolean(@Nullable Object obj) {
        // Mirrors the coercion in bool: an Integer above zero is true. Other types, such as
        // numeric strings or Longs, give null.
        if (isNull(obj)) {
            return null;
        }

        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }

        if (obj instanceof Integer) {
            return ((int) obj) > 0;
        }

        return null;
    }

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a
     * synchronized block. Its 'Z' pattern letter expects an offset without a colon, such as +0000.
     */
    @NonNull
    private final static DateFormat ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * @return null if value is not found, or not a valid type
     */
    @Nullable
    public static Date toISO8601Date(@NonNull String timestr) {
        try {
            // A trailing Z becomes +00:00. For the expected 25-character form, which is 19
            // characters of date and time followed by +hh:mm, index 22 is the offset's colon.
            // Input with a different layout either throws in substring or fails to parse, and both
            // cases return null.
            timestr = timestr.replace("Z", "+00:00");
            // Drop the colon of the time zone offset so that the 'Z' pattern can parse it
            timestr = timestr.substring(0, 22) + timestr.substring(23);

            // Lock on the shared formatter, because parse mutates its internal calendar.
            synchronized (ISO8601_FORMAT) {
                return ISO8601_FORMAT.parse(timestr);
            }
        } catch (Exception e) {
            L.e("queryISO8601Date Exception", e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @return null if obj is not a valid type
     */
    @Nullable
    public static Number toNumber(@Nullable Object obj) {
        // Numbers pass through unchanged. Only strings are converted, by Convert.toNumber, and
        // Booleans or containers give null.
        if (isNull(obj)) {
            return null;
        }

        if (obj instanceof Number) {
            return (Number) obj;
        }

        if (obj instanceof String) {
            return Convert.toNumber((String) obj);
        }

        return null;
    }

    /**
     * Overloads limited to the two accepted types, so writeToFileInternal's type check can't throw
     * for these callers.
     */
    public static boolean writeToFile(@NonNull JSONArray jsonArray, @NonNull File file) {
        return writeToFileInternal(jsonArray, file);
    }

    public static boolean writeToFile(@NonNull JSONObject jsonObject, @NonNull File file) {
        return writeToFileInternal(jsonObject, file);
    }

    /**
     * Writes a uncompressed JSONArray or JSONObject to a gzip file.
     *
     * @param json JSONArray or JSONObject
     * @param file the file to write to
     * @return true if file was successfully written
     */
    public static boolean writeToGZipFile(@NonNull Object json, @NonNull File file) {
        // Because json is typed as Object, a wrong type is checked at runtime and reported as
        // false rather than thrown. The compact toString() text is written as UTF-8.
        if (!(json instanceof JSONArray) && !(json instanceof JSONObject)) {
            L.e("writeToFile not a JSONArray or JSONObject");
            return false;
        }

        boolean result = true;
        Writer output = null;
        try {
            output = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
            output.write(json.toString());
        } catch (UnsupportedEncodingException e) {
            L.e("writeToGZipFile UnsupportedEncodingException", e.getMessage());
            e.printStackTrace();
            result = false;
        } catch (FileNotFoundException e) {
            L.e("writeToGZipFile FileNotFoundException", e.getMessage());
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            L.e("writeToGZipFile IOException", e.getMessage());
            e.printStackTrace();
            result = false;
        } finally {
            // Closing the writer also finishes the gzip stream, which writes its trailer. A close
            // failure therefore means the file may be incomplete and sets the result to false.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    L.e("writeToGZipFile IOException (close)", e);
                    e.printStackTrace();
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * @param remove true to remove the object at query's destination
     * @return null if query fails / NULL
     */
    @Nullable
    private static Object query(@NonNull JSONObject jsonObject, @NonNull String query, boolean remove) {
        // Path segments are separated by colons. Object steps use the segment as a key, and array
        // steps parse it as an index.
        try {
            final String ss[] = query.split(":");
            Object obj = jsonObject;

            for (int i = 0; i < ss.length; i++) {

                boolean last = (i == ss.length - 1);
                String s = ss[i];

                if (obj instanceof JSONObject) {
                    JSONObject objObj = (JSONObject) obj;
                    // JSONObject.get throws JSONException for a missing key, which ends the walk
                    // with null before any removal happens.
                    obj = objObj.get(s);
                    if (last && remove)
                        objObj.remove(s);
                } else if (obj instanceof JSONArray) {
                    // A non-numeric segment at an array step throws NumberFormatException. The
                    // generic catch below logs it at verbose level and returns null.
                    int idx = Integer.parseInt(s);
                    JSONArray objArray = (JSONArray) obj;
                    obj = objArray.get(idx);
                    // JSONArray.remove exists only from KitKat, so on older versions the value is
                    // returned but stays in the array.
                    if (last && remove && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        objArray.remove(idx);
                } else {
                    // The path continues past a scalar value, so there is nothing to descend into.
                    return null;
                }
            }

            // Java null, JSONObject.NULL and the empty string are all reported as not found.
            return (obj == null || JSONObject.NULL.equals(obj) || (obj instanceof String && ((String) obj).isEmpty())) ? null : obj;
        } catch (JSONException e) {
            return null;
        } catch (Exception e) {
            L.v("query", query, "FAILED", e);
            return null;
        }
    }

    /**
     * Unlike writeToGZipFile, an unsupported type throws IllegalArgumentException here. FileWriter
     * uses the platform default charset.
     */
    private static boolean writeToFileInternal(@NonNull Object json, @NonNull File file) {
        if (!(json instanceof JSONArray) && !(json instanceof JSONObject))
            throw new IllegalArgumentException(json.getClass().getSimpleName());

        boolean rval = true;
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new BufferedWriter(new FileWriter(file)));
            writeToJsonWriter(writer, null, json);
        } catch (IOException e) {
            L.e("writeToFileInternal IOException", e);
            e.printStackTrace();
            rval = false;
        } catch (JSONException e) {
            L.e("writeToFileInternal JSONException", e);
            e.printStackTrace();
            rval = false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    L.e("writeToFileInternal (close)", e);
                    e.printStackTrace();
                    rval = false;
                }
            }
        }

        // Any failure during writing or closing deletes the file, so no truncated JSON is left for
        // a later fromFile to read.
        if (rval == false) {
            boolean deleted = file.delete();
            L.ie(deleted, "writeToFileInternal delete", ToString.ok(deleted));
        }

        return rval;
    }

    /**
     * Recursive walk that mirrors the org.json tree into JsonWriter calls. A name is written only
     * for object members, and array elements pass null. Keys are emitted in the order that keys()
     * yields them.
     */
    private static void writeToJsonWriter(@NonNull JsonWriter writer, @Nullable String name, @NonNull Object obj) throws IOException, JSONException {
        if (name != null)
            writer.name(name);

        if (obj instanceof JSONObject) {
            final JSONObject jsonObject = (JSONObject) obj;
            writer.beginObject();

            Iterator<String> keys = jsonObject.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    final String k = keys.next();
                    final Object v = jsonObject.get(k);
                    if (v != null)
                        writeToJsonWriter(writer, k, v);
                }
            }
            writer.endObject();

        } else if (obj instanceof JSONArray) {
            final JSONArray jsonArray = ((JSONArray) obj);
            writer.beginArray();

            int n = jsonArray.length();
            for (int i = 0; i < n; i++) {
                final Object v = jsonArray.get(i);
                if (v != null)
                    writeToJsonWriter(writer, null, v);
            }

            writer.endArray();

        } else {
            if (obj instanceof String) {
                writer.value((String) obj);
            } else if (obj instanceof Integer) {
                // Integer is written through the long overload. Other Number types, such as Long
                // and Double, use value(Number).
                writer.value((Integer) obj);
            } else if (obj instanceof Number) {
                writer.value((Number) obj);
            } else if (obj instanceof Boolean) {
                writer.value((boolean) obj);
            } else {
                // JSONObject.NULL lands here and becomes JSON null. Any other unrecognized type is
                // also written as null, and its value is dropped.
                writer.nullValue();
            }
        }
    }

}
