/*
 * Fetches JSON from a URI on the calling thread and reports the outcome through three overridable
 * hooks. executeSynchronously runs the inner AsyncTask's doInBackground directly.
 * onRequestComplete then routes the result to onRequestSuccess when a JSON body was parsed, or to
 * onRequestFailed otherwise. Subclasses can add headers in onCustomizeConnection before the
 * connection opens. The same connection and body pair is also returned to the caller.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Pair;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.JsonObjectOrArray;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetJSONTask {

    private static final Logger L = new Logger("GetJSONTask");

    @NonNull
    private final String mUri;

    //
    // Constructor
    //

    public GetJSONTask(@NonNull String uri) {
        mUri = uri;
    }

    /**
     * Meant for a worker thread: the request is made on the caller's thread, and the hooks fire
     * there too before the pair is returned.
     */
    @NonNull
    @WorkerThread
    public final Pair<HttpURLConnection, JsonObjectOrArray> executeSynchronously() {
        return mMyAsyncTask.executeSynchronously();
    }

    /**
     * One inner task per instance; it reads mUri from the outer object.
     */
    private final MyAsyncTask mMyAsyncTask = new MyAsyncTask();

    @SuppressLint("StaticFieldLeak")
    private class MyAsyncTask extends AsyncTask<Void, Void, Pair<HttpURLConnection, JsonObjectOrArray>> {

        @NonNull
        @WorkerThread
        public final Pair<HttpURLConnection, JsonObjectOrArray> executeSynchronously() {
            // doInBackground is called directly rather than through AsyncTask scheduling, so the
            // hooks run on the calling thread.
            Pair<HttpURLConnection, JsonObjectOrArray> result = doInBackground();
            onRequestComplete(result);
            return result;
        }

        @Override
        @NonNull
        protected Pair<HttpURLConnection, JsonObjectOrArray> doInBackground(@NonNull Void... params) {
            Pair<HttpURLConnection, JsonObjectOrArray> result = null;
            HttpURLConnection connection = null;

            try {
                connection = HttpURLConnectionFactory.create(new URL(mUri));
                // Accept is set before the hook, so onCustomizeConnection can replace it. The
                // timeouts are set after the hook and override any the subclass chose: 20 s to
                // connect, 60 s to read.
                connection.setRequestProperty("Accept", "application/json");
                onCustomizeConnection(connection);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(60000);
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Only 200 is parsed. Any other code yields a pair with a null body, which
                // onRequestComplete routes to onRequestFailed.
                switch (responseCode) {
                    default: {
                        String responseMessage = connection.getResponseMessage();
                        L.e("doInBackground rspCode", responseCode, "FAILED", responseMessage);
                        result = new Pair<>(connection, null);
                        break;
                    }

                    case HttpURLConnection.HTTP_OK: {
                        L.v("doInBackground rspCode", responseCode, "OK");
                        try {
                            InputStream inputStream = connection.getInputStream();
                            JsonObjectOrArray json = JsonHelper.jsonFromStream(new BufferedInputStream(inputStream), true);
                            result = new Pair<>(connection, json);
                        } catch (ClassCastException e) {
                            L.e("doInBackground ClassCastException", e);
                            result = new Pair<>(connection, null);
                        }
                        break;
                    }
                }

            } catch (IOException e) {
                // A bad URI throws MalformedURLException, an IOException, before the connection
                // exists, so the pair then carries a null connection; this is why onRequestFailed
                // accepts a nullable one.
                L.e("doInBackground IOException", e);
                e.printStackTrace();
                result = new Pair<>(connection, null);
            } finally {
                // The connection is disconnected here, before any hook sees it, so hooks receive
                // an already disconnected connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(@NonNull Pair<HttpURLConnection, JsonObjectOrArray> result) {
            // Routes a normally executed task's result through the same hooks as the synchronous
            // path.
            onRequestComplete(result);
        }
    }

    /**
     * Success is decided only by a non-null JSON body, not by the response code.
     */
    private void onRequestComplete(@NonNull Pair<HttpURLConnection, JsonObjectOrArray> result) {
        if (result.second != null) {
            onRequestSuccess(result.first, result.second);
        } else {
            onRequestFailed(result.first);
        }
    }

    /**
     * Does nothing by default; override it to set headers or request options.
     */
    protected void onCustomizeConnection(@NonNull HttpURLConnection connection) {
    }

    protected void onRequestSuccess(@NonNull HttpURLConnection connection, @NonNull JsonObjectOrArray result) {
    }

    protected void onRequestFailed(@Nullable HttpURLConnection connection) {
    }

}
