/*
 * Downloads a URL fully into memory and hands the body to the observer as a String. The
 * constructor builds a single AsyncDownload writing into a ByteArrayOutputStream, and begin() and
 * cancel() simply delegate to it. On completion the buffered bytes are decoded; failures and
 * progress are passed through unchanged.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

/**
 * An AsyncDownload wrapper which downloads the content into memory and delivers it as a String.
 */
public class AsyncStringDownload {
	
	public interface Observer {
		
		void onDownloadProgressChanged(@NonNull AsyncStringDownload asyncStringDownload, int progressPercent);
		
		void onDownloadComplete(@NonNull AsyncStringDownload asyncStringDownload, @NonNull String string);
		
		void onDownloadFailed(@NonNull AsyncStringDownload asyncStringDownload, @NonNull AsyncDownload.AsyncDownloadError asyncDownloadError);
		
	}
	
	@NonNull
	private final Logger mLogger;
	
	@NonNull
	private final AsyncDownload mDownload;
	
	private final Observer mObserver;
	
	public AsyncStringDownload(@NonNull String url, @NonNull Context context, @NonNull Observer observer) {
		mLogger = new Logger("AsyncStringDownload").setPrefix(url);

		mObserver = observer;
		
		// Passing mDownloadObserver here works because instance field initializers run before the
		// constructor body, so it is already set; the whole response is held in this buffer.
		mDownload = new AsyncDownload(url, new ByteArrayOutputStream(), context, mDownloadObserver); 
	}
	
	@NonNull
	public AsyncDownload.AsyncStartDownloadResult begin() {
		mLogger.d("begin");
		return mDownload.begin();
	}
	
	public void cancel() {
		mLogger.d("cancel");
		mDownload.cancel();
	}
	
	@NonNull
	public String getUrl() {
		return mDownload.getUrl();
	}
	
	@NonNull
	private final AsyncDownload.Observer mDownloadObserver = new AsyncDownload.Observer() {

		@Override
		public void onDownloadComplete(@NonNull AsyncDownload download) {
			mLogger.d("<< onDownloadComplete");

			// The cast relies on getOutputStream returning the ByteArrayOutputStream given in the
			// constructor.
			ByteArrayOutputStream outputStream = (ByteArrayOutputStream) download.getOutputStream();

			// Decodes with the platform default charset; an empty body yields an empty string.
			String string = new String(outputStream.toByteArray());
			
			mObserver.onDownloadComplete(AsyncStringDownload.this, string);
		}
		
		@Override
		public void onDownloadFailed(@NonNull AsyncDownload download, @NonNull AsyncDownload.AsyncDownloadError e) {
			// Logged at error level, then the error object is forwarded as received.
			mLogger.e("<< onDownloadFailed", e);
			mObserver.onDownloadFailed(AsyncStringDownload.this, e);
		}
		
		@Override
		public void onDownloadProgressChanged(@NonNull AsyncDownload download, int progressPercent) {
			mLogger.d("<< onDownloadProgressChanged", progressPercent);
			mObserver.onDownloadProgressChanged(AsyncStringDownload.this, progressPercent);
		}		
	};	
}
