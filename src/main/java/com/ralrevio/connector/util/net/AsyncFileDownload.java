/*
 * Downloads a URL into a file by handing AsyncDownload a buffered stream over that file, then
 * translating AsyncDownload's callbacks into this class's Observer callbacks with the file
 * attached. begin() first deletes and recreates the target file, then creates the AsyncDownload
 * and stores it in a locked holder so cancel(), possibly called from another thread, can reach it.
 * On failure the partly written file is deleted before the observer is told.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * An AsyncDownload wrapper which writes the downloaded content to a file. On failure, the file is deleted.
 */
public class AsyncFileDownload {
	
	/**
	 * Receives progress, the completed file, or the failure reason; each call passes the wrapper
	 * itself so one observer can serve several downloads.
	 */
	public interface Observer {
		
		void onDownloadProgressChanged(@NonNull AsyncFileDownload asyncFileDownload, int progressPercent);
		
		void onDownloadComplete(@NonNull AsyncFileDownload asyncFileDownload, @NonNull File file);
		
		void onDownloadFailed(@NonNull AsyncFileDownload asyncFileDownload, @NonNull AsyncDownload.AsyncDownloadError asyncDownloadError);
		
	}
	
	@NonNull
	private final Logger mLogger;
	
	@NonNull
	private final String mUrl;
	
	@NonNull
	private final File mFile;
	
	@NonNull
	private final Context mContext;
	
	@NonNull
	private final Observer mObserver;
	
	/**
	 * Forwarded unchanged to AsyncDownload; the four-argument constructor supplies 0.
	 */
	private final int mConnectionTimeoutMs;
	
	public AsyncFileDownload(@NonNull String url, @NonNull File file, @NonNull Context context, int connectionTimeoutMs, @NonNull Observer observer) {
		mLogger = new Logger("AsyncFileDownload").setPrefix(url); 
		mUrl = url;
		mFile = file;
		mContext = context;
		mConnectionTimeoutMs = connectionTimeoutMs;
		mObserver = observer;
	}
	public AsyncFileDownload(@NonNull String url, @NonNull File file, @NonNull Context context, @NonNull Observer observer) {
		this(url, file, context, 0, observer);
	}

	/**
	 * Returns FILE_ERROR without starting anything if the file cannot be created or opened;
	 * otherwise returns whatever AsyncDownload.begin() reports.
	 */
	@NonNull
	public AsyncDownload.AsyncStartDownloadResult begin() {

		// Removes any earlier content so the download starts from an empty file; a failed delete
		// is only logged and the steps go on.
		if (mFile.exists()) {
			if (!mFile.delete()) {
				mLogger.w("begin delete FAILED", mFile);
			}
		}
		
		try {
			// The result of mkdirs is ignored; any exception from these two calls ends begin()
			// with FILE_ERROR.
			mFile.getParentFile().mkdirs(); 
			mFile.createNewFile();
		} catch (Exception e) {
			mLogger.e("begin Exception", e);
			e.printStackTrace();
			return AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
		}
		
		try {
			
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(mFile));

			final AsyncDownload asyncDownload = new AsyncDownload(mUrl, outputStream, mContext, mConnectionTimeoutMs, mDownloadObserver);
					
			// Publishing under the lock lets a concurrent cancel() see the download once it
			// exists.
			synchronized (mLock) {
				mLock.download = asyncDownload;
			}
			
			return asyncDownload.begin();
			
		} catch (FileNotFoundException e) {
			mLogger.e("begin open output stream FAILED", e.getMessage());
			e.printStackTrace();
			return AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;

		}
	}
	
	/**
	 * Does nothing if begin() has not yet stored a download, including when begin() returned
	 * FILE_ERROR before creating one.
	 */
	public void cancel() {
		mLogger.d("cancel");
		
		final AsyncDownload asyncDownload;
		
		synchronized (mLock) {
			asyncDownload = mLock.download;
		}
		
		if (asyncDownload != null) {
			asyncDownload.cancel();
		}
	}
	
	@NonNull
	public File getFile() {
		return mFile;
	}
	
	@NonNull
	public String getUrl() {
		return mUrl;
	}
	
	@NonNull
	private final AsyncDownload.Observer mDownloadObserver = new AsyncDownload.Observer() {

		@Override
		public void onDownloadComplete(@NonNull AsyncDownload download) {
			mLogger.d("<< onDownloadComplete");
			mObserver.onDownloadComplete(AsyncFileDownload.this, mFile);
		}
		
		@Override
		public void onDownloadFailed(@NonNull AsyncDownload download, @NonNull AsyncDownload.AsyncDownloadError e) {
			mLogger.d("<< onDownloadFailed", e);
			
			// The isFile check skips deletion when the path is missing or is not a regular file.
			if (mFile.isFile()) {
				if (!mFile.delete()) {
					mLogger.e("onDownloadFailed delete FAILED", mFile);
				}
			}
			
			mObserver.onDownloadFailed(AsyncFileDownload.this, e);
		}
		
		@Override
		public void onDownloadProgressChanged(@NonNull AsyncDownload download, int progressPercent) {
			mLogger.d("<< onDownloadProgressChanged", progressPercent);
			mObserver.onDownloadProgressChanged(AsyncFileDownload.this, progressPercent);
		}		
	};
	
	/**
	 * Guards the only mutable state, the current AsyncDownload, shared between begin() and
	 * cancel().
	 */
	@NonNull
	private final MustLock mLock = new MustLock();

	private static class MustLock {
		@Nullable
		AsyncDownload download;
	}
}
