/*
 * Uploads files to Amazon S3 with Cognito credentials and the TransferUtility, and reports
 * progress, errors and a final object URL to a caller's Listener. uploadLog and uploadWorkout each
 * pick a bucket and pass the file to upload. upload first resolves the bucket's host name and
 * starts the transfer only in that resolver's completion callback. The attached TransferListener
 * forwards progress and stops its poller on completion, error, full byte count or pause. It turns
 * waiting for network into an error, and resumes a paused transfer a limited number of times
 * before cancelling it.
 */
package com.ralrevio.support.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HostResolver;
import com.ralrevio.common.threading.Poller;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class StdAmazonHelper {

    @NonNull
    private static final Logger L = new Logger("StdAmazonHelper");

    @NonNull
    private static final String IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";

    @NonNull
    private static final String LOG_BUCKET = "example-first-bucket";
    @NonNull
    private static final String WORKOUT_BUCKET = "example-second-bucket";
    @NonNull
    private final AmazonS3 mS3;
    @NonNull
    private final CognitoCachingCredentialsProvider mCredentialsProvider;
    @NonNull
    private final TransferUtility mTransferUtility;

    @NonNull
    private static final String HOST = "s3.amazonaws.com";

    public StdAmazonHelper(@NonNull Context context) {
        // One credentials provider, S3 client and TransferUtility serve every upload made through
        // this instance; the Cognito provider caches credentials for the us-east-1 pool.
        mCredentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                IDENTITY_POOL_ID,
                Regions.US_EAST_1);

        mS3 = new AmazonS3Client(mCredentialsProvider);
        mTransferUtility = new TransferUtility(mS3, context);
    }

    /**
     * Every callback carries the transfer id assigned by TransferUtility; onCompleted gives the
     * URL built by downloadURL.
     */
    public interface Listener {

        void onError(int id, @NonNull Exception e);

        void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

        void onCompleted(int id, @NonNull String downloadUrl);

    }

    public void uploadLog(@NonNull final String key,
                          @NonNull final File file,
                          @NonNull final Listener listener) {
        upload(LOG_BUCKET, key, file, listener);
    }

    public void uploadWorkout(@NonNull final String key,
                              @NonNull final File file,
                              @NonNull final Listener listener) {
        upload(WORKOUT_BUCKET, key, file, listener);
    }

    public void upload(@NonNull final String bucket,
                       @NonNull final String key,
                       @NonNull final File file,
                       @NonNull final Listener listener) {
        // For a bucket named b this gives b.s3.amazonaws.com, the host resolved before the
        // transfer starts.
        String fullHost = bucket + "." + HOST;

        HostResolver.resolveHostSafe(fullHost, new HostResolver.ResolveListener() {
            @Override
            public void onComplete() {
                final TransferObserver observer = mTransferUtility.upload(bucket, key, file);
                observer.setTransferListener(new TransferListener() {

                    @NonNull
                    private final Poller poller = new Poller(10000, "TransferListener") {
                        @Override
                        protected void onPoll() {
                            observer.refresh();
                            TransferState state = observer.getState();
                            L.d("upload onPoll", state);
                            // Completion should already have stopped polling in onStateChanged, so
                            // a COMPLETED state seen here is logged as unexpected and polling
                            // ends.
                            if (state == TransferState.COMPLETED) {
                                L.e("onPoll unexpected poll");
                                poller.stop();
                            } else {
                                int id = observer.getId();
                                long bytesCurrent = observer.getBytesTransferred();
                                long bytesTotal = observer.getBytesTotal();
                                onProgressChanged(id, bytesCurrent, bytesTotal);
                            }
                        }
                    };

                    @Override
                    public void onError(int id, Exception e) {
                        // A null exception is replaced so the Listener always receives a non-null
                        // one, as its contract requires.
                        if (e == null) {
                            e = new Exception("Unknown error");
                        }

                        L.d("upload onError", e);

                        poller.stop();
                        listener.onError(id, e);
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        L.d("<< TransferObserver onProgressChanged", id, bytesCurrent, bytesTotal);
                        listener.onProgressChanged(id, bytesCurrent, bytesTotal);
                        // When every byte is counted, say 5000 of 5000, polling stops; the
                        // caller's onCompleted still comes only from the COMPLETED state.
                        if (bytesCurrent == bytesTotal) {
                            // We're done!
                            poller.stop();
                        }
                    }

                    // Counts PAUSED events for this one upload, since each upload gets its own
                    // listener.
                    private int resumeCount = 0;

                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == null) {
                            L.e("<< TransferObserver onStateChanged null state", id);
                            return;
                        }
                        L.i("<< TransferObserver onStateChanged", id, state);
                        switch (state) {
                            case COMPLETED:
                                poller.stop();

                                // The URL comes from the bucket and key through downloadURL, not
                                // from the transfer itself.
                                final String url = downloadURL(bucket, key);
                                L.d("upload onStateChanged", url);
                                listener.onCompleted(id, url);
                                break;

                            case WAITING_FOR_NETWORK:
                                // A transfer waiting for network is cancelled instead; the error
                                // reaches the caller only if the cancel call returns true.
                                boolean canceled = mTransferUtility.cancel(id);
                                if (canceled) {
                                    onError(id, new Exception("StdAmazonHelper wont wait for the network"));
                                }
                                break;

                            case PAUSED:
                                poller.stop();
                                resumeCount++;
                                // The first and second pauses resume the transfer; on the third
                                // pause, or when resume returns null, the transfer is cancelled
                                // and reported as an error.
                                if (resumeCount < 3) {
                                    TransferObserver resumeObserver = mTransferUtility.resume(id);
                                    if (resumeObserver != null) {
                                        L.d("Auto-Paused, Retry");
                                        break;
                                    }
                                }
                                mTransferUtility.cancel(id);
                                onError(id, new Exception("StdAmazonHelper max retry, canceling"));
                                break;
                        }
                    }
                });
            }
        });
    }

    @NonNull
    private static String downloadURL(String bucketName, String key) {
        // Joins the https scheme, the bucket's host under HOST and the key, unchanged, as the
        // path.
        return "https://" + bucketName + "." + HOST + "/" + key;
    }

}
