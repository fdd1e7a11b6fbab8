/*
 * Performs one HTTP request to a fixed URL and turns the outcome into a NetResult. It runs either
 * on the calling thread through sync, or on the AsyncTask thread pool through async, which runs
 * sync and hands the result to a callback. Subclasses shape the request by overriding
 * getRequestContent, getRequestProperties and getOutputFile, and can follow downloads through
 * onProgress. sync sets headers, method and timeouts, writes any body, then either parses the
 * response as JSON in memory or streams it to a file. URL, protocol, IO and cancellation failures,
 * and any status other than 200, become NetResult types rather than thrown exceptions.
 */
package com.ralrevio.common.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonObjectOrArray;
import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetResult.NetResultCallback;
import com.ralrevio.common.net.NetResult.NetResultType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * URL network requests, run synchronously or on background threads.
 * 
 */
public class NetRequest {

	private static final Logger	L	= new Logger("NetRequest");

	/**
	 * When true, sync also logs the request body, each response chunk and the final content
	 * length; error bodies from non-200 replies are logged whether or not this is set.
	 */
	private static boolean		sLog;

	public static void enableLog(boolean enable) {
		sLog = enable;
	}

	/**
	 * Picks how the response body is kept: REQ_JSON_STR buffers it in memory and parses it as
	 * JSON, while REQ_JSON_FILE and REQ_FILE stream it to getOutputFile(); both JSON types also
	 * send JSON Content-Type and Accept headers.
	 */
	public static class NetRequestType {

		@Retention(RetentionPolicy.SOURCE)
		@IntDef({ REQ_JSON_STR, REQ_JSON_FILE, REQ_FILE })
		public @interface NetRequestTypeEnum {
		}

		public static final int REQ_JSON_STR	= 0;

		public static final int REQ_JSON_FILE	= 1;

		public static final int	REQ_FILE		= 2;

	}

	/**
	 * Integer codes for the HTTP verb; sync maps each one to setRequestMethod and uses it to
	 * decide whether a body is written (PUT, POST) and whether the response body is read (all but
	 * DELETE).
	 */
	public static class NetRequestMethod {

		@Retention(RetentionPolicy.SOURCE)
		@IntDef({ PUT, POST, DELETE, GET })
		public @interface NetRequestMethodEnum {}

		public static final int	PUT		= 0;

		public static final int	POST	= 1;

		public static final int	DELETE	= 2;

		public static final int	GET		= 3;

	}

	@NonNull
	private final String			mUrl;

	private final int				mMethod;

	private final int				mType;

	/**
	 * Checked once per chunk in the response read loop; once it is true the loop throws Cancelled
	 * and sync returns a CANCELLED result.
	 */
	@NonNull
	private final AtomicBoolean		mCancelHandle	= new AtomicBoolean(false);

	public NetRequest(	@NetRequestMethod.NetRequestMethodEnum final int method,
						@NonNull final String url,
						@NetRequestType.NetRequestTypeEnum final int type) {
		mUrl = url;
		mMethod = method;
		mType = type;
	}

	/**
	 * Runs sync on the shared AsyncTask thread pool, so several requests may run at once.
	 * onPreComplete is called on the background thread right after sync returns, and onComplete is
	 * called later on the main thread through onPostExecute; with a null callback the result is
	 * simply dropped.
	 */
	@SuppressLint("StaticFieldLeak")
	public void async(@Nullable final NetResultCallback callback) {
		(new AsyncTask<Void, Void, NetResult>() {

			@NonNull
			@Override
			protected NetResult doInBackground(Void... params) {
				final NetResult result = sync();
				if (callback != null)
					callback.onPreComplete(result);
				return result;
			}

			@Override
			protected void onPostExecute(@NonNull NetResult result) {
				if (callback != null)
					callback.onComplete(result);
			}

		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Does all the network work on the calling thread, so it must not be called from the main
	 * thread. Headers, method, timeouts and fixed-length mode are all set before connect(),
	 * because HttpURLConnection rejects them once it is connected.
	 */
	@NonNull
	public NetResult sync() {
		L.v("sync", mMethod, mUrl);

		final Object content;

		NetResult result;
		try {
			final URL url = new URL(mUrl);
			final HttpURLConnection connection = HttpURLConnectionFactory.create(url);

			switch (mType) {
			case NetRequestType.REQ_JSON_STR:
			case NetRequestType.REQ_JSON_FILE:
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept", "application/json");
				break;
			}

			// Properties come as name, value pairs in one flat array, so its length must be even:
			// {"Accept-Language", "en", "X-Id", "7"} sets two headers, while an odd length reads
			// past the end.
			final String[] strings = getRequestProperties();
			if (strings != null) {
				for (int i = 0; i < strings.length; i += 2)
					connection.setRequestProperty(strings[i], strings[i + 1]);
			}

			// Only PUT and POST enable output, so only they send getRequestContent(); DELETE also
			// turns input off, which skips reading the response body.
			switch (mMethod) {
			case NetRequestMethod.PUT:
				connection.setRequestMethod("PUT");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				break;
			case NetRequestMethod.POST:
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				break;
			case NetRequestMethod.DELETE:
				connection.setRequestMethod("DELETE");
				connection.setDoOutput(false);
				connection.setDoInput(false);
				break;
			case NetRequestMethod.GET:
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				break;
			}

			// A connect or read timeout is thrown as an IOException subtype and so ends as
			// IO_ERROR.
			connection.setReadTimeout(20 * 1000);
			connection.setConnectTimeout(20 * 1000);

			final byte[] outBuf;

			final boolean isDoOutput = connection.getDoOutput();
			if (isDoOutput) {
				final String json = getRequestContent();
				if (sLog) {
					L.v("==== >>> ====");
					L.v(json);
					L.v("==== >>> ====");
				}
				outBuf = json.getBytes();
				// Fixed-length mode sends the exact byte count as Content-Length and streams the
				// body without the connection buffering it; it must be set before connect().
				connection.setFixedLengthStreamingMode(outBuf.length);
			} else {
				outBuf = null;
			}

			connection.connect();

			if (outBuf != null) {
				final OutputStream ios = connection.getOutputStream();
				final BufferedOutputStream out = new BufferedOutputStream(ios);
				out.write(outBuf);
				out.flush();
			}

			// getResponseCode sends the request if it has not gone out yet and waits for the
			// status line.
			final int rspCode = connection.getResponseCode();
			final String rspMsg = connection.getResponseMessage();

			// Any status other than 200, including 201 or 204, counts as a failure: the error body
			// is read only for logging, and the result carries just the code and message.
			if (rspCode != HttpURLConnection.HTTP_OK) {
				final InputStream error = connection.getErrorStream();
				final String errStr = StreamHelper.fromStream(error, true);

				L.v("==== <<< ====");
				L.v(errStr);
				L.v("==== <<< ====");

				result = new NetResult(NetResultType.INVALID_RSP_CODE, null, rspCode, rspMsg);
			}

			else {

				// Content length is -1 when the server sends none, for example with chunked
				// encoding, and then no progress is reported.
				final int contentLength = connection.getContentLength();

				if (connection.getDoInput()) {
					final InputStream responseInput = connection.getInputStream();
					final OutputStream responseOutput;
					final File responseFile;

					switch (mType) {
					case NetRequestType.REQ_JSON_STR:
						responseOutput = new ByteArrayOutputStream();
						break;

					case NetRequestType.REQ_JSON_FILE:
					case NetRequestType.REQ_FILE:
						// For file types the subclass must return a file here; the base returns
						// null, which becomes IO_ERROR through the IOException below.
						responseFile = getOutputFile();
						if (responseFile == null)
							throw new IOException("No output file specified");

						responseOutput = getOutputStream(responseFile);
						if (responseOutput == null)
							throw new IOException("Could not setup output file " + responseFile);
						break;

					default:
						responseOutput = null;
						break;
					}

					int nRead;
					long totalRead = 0;
					int lastProgressReported = -1;
					final byte[] data = new byte[1024];

					// Reads in 1024-byte chunks until end of stream; cancellation is checked after
					// each chunk is read and before it is written.
					while ((nRead = responseInput.read(data)) != -1) {
						if (mCancelHandle.get())
							throw new Cancelled();

						totalRead += nRead;

						if (contentLength > 0) {
							// totalRead is a long, so totalRead * 100 cannot overflow on large
							// downloads. With contentLength 4000 the chunks give 25, 51, 76 and
							// then 100, and onProgress fires only when the whole-number percent
							// rises.
							int progress = (int) ((totalRead * 100) / contentLength);

							if (progress > lastProgressReported) {
								lastProgressReported = progress;
								onProgress(progress);
							}
						}

						responseOutput.write(data, 0, nRead);

						if (sLog) {
							L.v("==== <<< ====");
							L.v(new String(data, 0, nRead));
							L.v("==== <<< ====");
						}
					}

					// Closing flushes the buffered file stream before the file is handed back or
					// the bytes are decoded.
					responseOutput.close();

					switch (mType) {
					case NetRequestType.REQ_JSON_STR:
						final ByteArrayOutputStream bos = (ByteArrayOutputStream) responseOutput;
						// Bytes are decoded with the platform default charset before JSON parsing.
						final String string = new String(bos.toByteArray());
						content = JsonObjectOrArray.create(string);
						if (sLog)
							L.v("sync", mUrl, "contentLength=", bos.size());
						break;

					case NetRequestType.REQ_JSON_FILE:
					case NetRequestType.REQ_FILE:
						// getOutputFile is called again here, so an override must return the same
						// file on every call.
						content = getOutputFile();
						if (sLog)
							L.v("sync", mUrl, "contentLength=", ((File) content).length());
						break;

					default:
						content = null;
						break;
					}
				} else {
					content = null;
				}

				// The type is SUCCESS even when content is null, as for DELETE;
				// NetResult.success() then reports false.
				result = new NetResult(NetResultType.SUCCESS, content, rspCode, rspMsg);
			}

		} catch (MalformedURLException e) {
			// MalformedURLException and ProtocolException extend IOException, so they are caught
			// before it to keep their own result types; none of these failures carries an HTTP
			// code or message.
			L.e("sync MalformedURLException", e);
			e.printStackTrace();
			result = new NetResult(NetResultType.MALFORMED_URL, null, null, null);
		} catch (ProtocolException e) {
			L.e("sync ProtocolException", e);
			e.printStackTrace();
			result = new NetResult(NetResultType.PROTOCOL_ERROR, null, null, null);
		} catch (IOException e) {
			L.e("sync IOException", e);
			e.printStackTrace();
			result = new NetResult(NetResultType.IO_ERROR, null, null, null);
		} catch (Cancelled e) {
			L.e("sync Cancelled", e);
			e.printStackTrace();
			result = new NetResult(NetResultType.CANCELLED, null, null, null);
		}

		return result;
	}

	/**
	 * Must be overridden if using REQ_FILE or REQ_JSON_FILE
	 * 
	 * @return null
	 */
	@Nullable
	protected File getOutputFile() {
		Logger.assert_("Forget to override getOutputFile");
		return null;
	}

	/**
	 * Prepares a fresh, empty target file: an existing file is deleted, missing parent folders are
	 * made, and a new file is created. Each failed step is logged and returns null, which sync
	 * turns into IO_ERROR.
	 */
	@Nullable
	private static OutputStream getOutputStream(@NonNull final File file) {
		if (file.isDirectory()) {
			L.e("getOutputStream is directory", file);
			return null;
		}

		if (file.isFile()) {
			final boolean deleted = file.delete();
			if (!deleted) {
				L.e("getOutputStream delete failed");
				return null;
			}
		}

		try {
			final File parentFile = file.getParentFile();
			// The result of mkdirs is ignored; the isFile check below catches a folder that could
			// not be made.
			if (parentFile != null)
				parentFile.mkdirs();
			file.createNewFile();
		} catch (Exception e) {
			L.e("getOutputStream Exception", e);
			e.printStackTrace();
			return null;
		}

		if (!file.isFile()) {
			L.e("getOutputStream failed to setup file", file);
			return null;
		}

		try {
			return new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			L.e("getOutputStream FileNotFoundException", e);
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Override if progress required.
	 * 
	 * @param percent
	 */
	protected void onProgress(int percent) {

	}

	/**
	 * Override if request content is required.
	 * 
	 * @return ""
	 */
	@NonNull
	protected String getRequestContent() {
		// With this default, PUT and POST still send an empty body with Content-Length 0.
		return "";
	}

	/**
	 * Override if request properties are required.
	 * 
	 * @return alternating property names and values, or null
	 */
	@Nullable
	protected String[] getRequestProperties() {
		return null;
	}

	/**
	 * Checked exception used only to leave the read loop when mCancelHandle is set.
	 */
	private static class Cancelled extends Exception {}

}
