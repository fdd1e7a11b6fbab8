/*
 * Keeps an in-memory cache of live-track share links in step with the cloud, and when a local or
 * ELEMNT workout goes live it makes sure a link expiring at next midnight exists, then auto-posts
 * it to Facebook, Twitter and email according to user settings. Links are fetched once all
 * managers have started, and again on reconnect after a fetch found no network. Create, delete and
 * fetch update the cache in onPreComplete before forwarding to the caller's callbacks. The link
 * list and a pending workout id share one lock object. A workout whose period record is not yet
 * stored is parked and retried on each poll.
 */
package com.ralrevio.support.livetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.NetworkIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.support.R;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.cloud.CloudLiveTrackLink;
import com.ralrevio.support.cloud.CloudObject;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.StdFacebookPoster;
import com.ralrevio.support.share.TwitterClient;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;

import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdLiveTrackLinksManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("StdLiveTrackLinksManager");

    /**
     * Single monitor for both fields of MustLock; every read or write of the link list or the
     * pending id in this class happens inside synchronized on it.
     */
    @NonNull
    private final MustLock lock = new MustLock();

    /**
     * Started in onStart and stopped in onStop; reacts only to LOCAL and ELEMNT sources, and only
     * when the reported state is live, so other sources never trigger auto-posts.
     */
    @NonNull
    private final StdWorkoutLiveStateManager.Listener mStdWorkoutLiveStateManagerListener = new StdWorkoutLiveStateManager.Listener() {
        @Override
        protected void onLiveWorkoutState(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveState state, @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveSource source) {
            L.i("<< StdWorkoutLiveStateManager onSessionEvent", stdWorkoutId, state, source);
            switch (source) {
                case LOCAL:
                case ELEMNT:
                    if (state.isLive()) {
                        // May fire repeatedly for one workout; checkSendAutoPosts stops repeats
                        // through the "#AutoPosts" flag once a post round has been stored.
                        checkSendAutoPosts(stdWorkoutId);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered only by fetchLinks when it finds no network; on reconnect it refetches without a
     * callback, and that fetch stops this listener because the network is then available.
     */
    @NonNull
    private final NetworkIntentListener mNetworkIntentListener = new NetworkIntentListener() {
        @Override
        protected void onNetworkConnected() {
            L.v("<< NetworkIntentListener onNetworkConnected");
            fetchLinks(null);
        }
    };

    public StdLiveTrackLinksManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Answers from the cache when a link with an equal expiry exists, null matching null;
     * otherwise creates one and reads the cache again. On that path the url is non-null only with
     * SUCCESS.
     */
    public void checkCreateShareUrl(@Nullable final TimeInstant expiresAt, @NonNull final ShareUrlCallback callback) {
        String url = getShareUrl(expiresAt);
        if (url != null) {
            callback.onComplete(NetResult.SUCCESS, url);
            return;
        }

        L.v(">> createLink in checkCreateShareUrl");
        createLink(expiresAt, new NetResult.NetResultCallback() {
            @Override
            public void onComplete(@NonNull NetResult netResult) {
                if (!netResult.success()) {
                    L.e("<< createLink onComplete in checkCreateShareUrl", netResult);
                    callback.onComplete(netResult, null);
                    return;
                }

                L.v("<< createLink onComplete in checkCreateShareUrl", netResult);

                // The new link is found only if its getExpiresAt equals expiresAt; for example,
                // asking for next midnight and getting back a link with no expiry yields null here
                // and an INVALID_JSON result.
                String url = getShareUrl(expiresAt);

                if (url == null) {
                    L.e("checkCreateShareUrl unexpected null url");
                    callback.onComplete(NetResult.INVALID_JSON, null);
                    return;
                }

                callback.onComplete(NetResult.SUCCESS, url);
            }
        });
    }

    /**
     * Create a LiveTrackLink.
     */
    public void createLink(@Nullable final TimeInstant expiresAt, @NonNull final NetResult.NetResultCallback callback) {
        // Checks network before login, the reverse of fetchLinks. Each early exit calls
        // onPreComplete and then onComplete, giving callers the same two-step sequence as a
        // network reply.
        Context context = getContext();
        if (!NetworkChecker.isNetworkAvailable(context)) {
            L.i("createLink no network");
            callback.onPreComplete(NetResult.NETWORK_UNAVAILABLE);
            callback.onComplete(NetResult.NETWORK_UNAVAILABLE);
            return;
        }

        CloudId cloudId = CloudId.getCurrent(context);
        if (cloudId == null) {
            L.i("createLink no cloudId");
            callback.onPreComplete(NetResult.NOT_LOGGED_IN);
            callback.onComplete(NetResult.NOT_LOGGED_IN);
            return;
        }

        L.v(">> CloudLiveTrackLink sendCreate in createLink");
        CloudLiveTrackLink.sendCreate(cloudId, expiresAt, new CloudObject.CloudObjectCallback<CloudLiveTrackLink>() {
            @Override
            public void onComplete(@NonNull NetResult netResult, @Nullable CloudLiveTrackLink ltLink) {
                L.ve(netResult.success(), "<< CloudLiveTrackLink sendCreate onComplete in createLink", netResult);
                callback.onComplete(netResult);
            }

            @Override
            public void onPreComplete(@NonNull NetResult netResult, @Nullable CloudLiveTrackLink ltLink) {
                L.ve(netResult.success(), "<< CloudLiveTrackLink sendCreate onPreComplete in createLink", netResult);
                // Only a successful create with a non-null link enters the cache; the caller's
                // onPreComplete is forwarded whatever the outcome.
                if (netResult.success() && ltLink != null) {
                    synchronized (lock) {
                        lock.links.add(ltLink);
                    }
                }
                callback.onPreComplete(netResult);
            }
        });
    }

    /**
     * No network or login check here; the link leaves the cache only when the delete succeeds, in
     * onPreComplete.
     */
    public void deleteLink(@NonNull final CloudLiveTrackLink ltLink, @NonNull final NetResult.NetResultCallback callback) {
        L.v(">> CloudLiveTrackLink delete in deleteLink");
        ltLink.sendDelete(new NetResult.NetResultCallback() {
            @Override
            public void onComplete(@NonNull NetResult netResult) {
                L.ve(netResult.success(), "<< CloudLiveTrackLink delete onPreComplete in deleteLink", netResult);
                callback.onComplete(netResult);
            }

            @Override
            public void onPreComplete(@NonNull NetResult netResult) {
                L.ve(netResult.success(), "<< CloudLiveTrackLink delete onPreComplete in deleteLink", netResult);
                if (netResult.success()) {
                    synchronized (lock) {
                        lock.links.remove(ltLink);
                    }
                }
                callback.onPreComplete(netResult);
            }
        });
    }

    /**
     * Fetch all LiveTrackLinks.
     */
    public void fetchLinks(@Nullable final NetResult.NetResultCallback callback) {
        // The callback is optional; listener-driven and startup fetches pass null.
        Context context = getContext();
        CloudId cloudId = CloudId.getCurrent(context);
        if (cloudId == null) {
            L.v("fetchLinks no cloudId");
            if (callback != null) {
                callback.onPreComplete(NetResult.NOT_LOGGED_IN);
                callback.onComplete(NetResult.NOT_LOGGED_IN);
            }
            return;
        }

        if (!NetworkChecker.isNetworkAvailable(context)) {
            L.v("fetchLinks no network");
            if (callback != null) {
                callback.onPreComplete(NetResult.NETWORK_UNAVAILABLE);
                callback.onComplete(NetResult.NETWORK_UNAVAILABLE);
            }
            mNetworkIntentListener.start(context);   // Start listening for network connected intent
            return;
        } else {
            // Once online, the reconnect listener is dropped so it cannot trigger an extra fetch.
            mNetworkIntentListener.stop();
        }

        L.v(">> CloudLiveTrackLinks fetch in fetchLinks");
        CloudLiveTrackLink.sendGetAll(cloudId, new CloudObject.CloudObjectsCallback<CloudLiveTrackLink>() {
            @Override
            public void onComplete(@NonNull NetResult netResult, @NonNull Array<CloudLiveTrackLink> ltLinks) {
                L.ve(netResult.success(), "<< CloudLiveTrackLinks fetch onComplete in fetchLinks", netResult);
                if (callback != null) {
                    callback.onComplete(netResult);
                }
            }

            @Override
            public void onPreComplete(@NonNull NetResult netResult, @NonNull Array<CloudLiveTrackLink> ltLinks) {
                boolean success = netResult.success();
                L.ve(success, "<< CloudLiveTrackLinks fetch onPreComplete in fetchLinks", netResult);
                // A failed fetch keeps the previous links. Clear and addAll run in one locked
                // block, so no reader sees the list empty between the two.
                if (success) {
                    synchronized (lock) {
                        lock.links.clear();
                        lock.links.addAll(ltLinks);
                    }
                }
                if (callback != null) {
                    callback.onPreComplete(netResult);
                }
            }
        });
    }

    @NonNull
    public ReadOnlyArray<CloudLiveTrackLink> getLinks() {
        // The returned wrapper is built while holding the lock, so it reflects one consistent
        // state of the list.
        synchronized (lock) {
            return new ReadOnlyArray<>(lock.links);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // StdManager
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public void onAllStarted() {
        super.onAllStarted();
        fetchLinks(null);   // Fetch existing links
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);
        // Each poll retries at most one parked workout whose period record was missing earlier.
        checkSendPendingAutoPosts();
    }

    /**
     * Linear scan that returns the first cached link whose expiry equals expiresAt under the
     * null-safe equals below; a null expiresAt matches links with no expiry.
     */
    @Nullable
    protected CloudLiveTrackLink getLink(@Nullable TimeInstant expiresAt) {
        synchronized (lock) {
            for (CloudLiveTrackLink link : lock.links) {
                if (equals(expiresAt, link.getExpiresAt())) {
                    return link;
                }
            }
        }
        return null;
    }

    @Nullable
    protected String getShareUrl(@Nullable TimeInstant expiresAt) {
        CloudLiveTrackLink ltLink = getLink(expiresAt);
        return (ltLink == null) ? null : ltLink.getUrl();
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        Context context = getContext();

        // Live-state events start arriving only after this, so auto-posts are inactive before
        // onStart.
        mStdWorkoutLiveStateManagerListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        // Dropping the pending id as well means a poll after a restart cannot post for a workout
        // seen before the stop.
        mStdWorkoutLiveStateManagerListener.stop();
        mNetworkIntentListener.stop();
        synchronized (lock) {
            lock.pendingStdWorkoutId = null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // AutoPost
    // ///////////////////////////////////////////////////////////////////////

    private void checkSendAutoPosts(@NonNull final StdWorkoutId stdWorkoutId) {

        // No period record yet means the id is parked for onPoll; only one id is held, so a later
        // missing workout replaces an earlier one.
        StdPeriodDao stdPeriodDao = StdPeriodDao.queryWorkout(stdWorkoutId);
        if (stdPeriodDao == null) {
            L.w("checkSendAutoPosts no stdPeriodDao, check later", stdWorkoutId);
            synchronized (lock) {
                lock.pendingStdWorkoutId = stdWorkoutId;
            }
            return;
        }

        // The stored flag marks that auto-posts for this workout were already handled.
        if (stdPeriodDao.getCustomBool("#AutoPosts", false)) {
            L.v("checkSendAutoPosts already sent", stdWorkoutId);
            return;
        }

        // Expire the LT link at end of the current day
        TimeInstant expiresAt = TimeInstant.nextMidnight();

        // Every workout on the same day asks for the same midnight instant, so the second one
        // reuses the cached link instead of creating another.
        L.v(">> checkCreateShareUrl in checkSendAutoPosts");
        checkCreateShareUrl(expiresAt, new ShareUrlCallback() {

            @Override
            public void onComplete(@NonNull NetResult netResult, @Nullable String url) {
                // On failure nothing is stored, so a later live event for the same workout tries
                // again.
                if (url == null) {
                    L.e("<< checkCreateShareUrl in checkSendAutoPosts", netResult);
                    return;
                }

                L.v("<< checkCreateShareUrl in checkSendAutoPosts", netResult);
                final Context context = getContext();

                StdCfgManager cfgManager = StdCfgManager.get();

                String firstName = cfgManager.getUserFirstName();
                String lastName = cfgManager.getUserLastName();
                // Only the last name's first letter is used, e.g. "Smith" gives "S"; an empty last
                // name gives "" rather than a substring error.
                String lastNameInitial = (lastName.length() < 1) ? "" : lastName.substring(0, 1);
                // The resource string is expected to take three arguments in order: first name,
                // last-name initial, url.
                String message = String.format(context.getString(R.string.live_track_social_message2), firstName, lastNameInitial, url);

                // Send auto posts
                L.i("checkSendAutoPosts", stdWorkoutId);
                // The flag is committed before any post is started, so each channel is tried at
                // most once per workout even if a post later fails.
                stdPeriodDao.setCustom("#AutoPosts", true);
                stdPeriodDao.commit();

                if (cfgManager.isUserAutoPostLtLinkToFacebook()) {
                    L.i("checkSendAutoPosts facebook enabled");
                    new StdFacebookPoster(message).execute();
                } else {
                    L.i("checkSendAutoPosts facebook disabled");
                }

                if (cfgManager.isUserAutoPostLtLinkToTwitter()) {
                    L.i("checkSendAutoPosts twitter enabled");
                    new TwitterClient(context).sendTweet(message);
                } else {
                    L.i("checkSendAutoPosts twitter disabled");
                }

                Set<String> emails = cfgManager.getUserAutoPostLtLinkEmails();
                // An empty address set is how email posting is turned off; there is no separate
                // switch.
                if (!emails.isEmpty()) {
                    L.i("checkSendAutoPosts email enabled");
                    new StdLiveTrackSendEmailTask(context, emails, message).execute();
                } else {
                    L.i("checkSendAutoPosts email disabled");
                }
            }
        });
    }

    /**
     * Takes and clears the pending id in one locked step, then calls outside the lock; if the
     * record is still missing, checkSendAutoPosts parks it again for the next poll.
     */
    private void checkSendPendingAutoPosts() {
        final StdWorkoutId pendingStdWorkoutId;

        synchronized (lock) {
            if (lock.pendingStdWorkoutId == null) {
                return;
            }
            pendingStdWorkoutId = lock.pendingStdWorkoutId;
            lock.pendingStdWorkoutId = null;
        }

        checkSendAutoPosts(pendingStdWorkoutId);
    }

    // ///////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    // ///////////////////////////////////////////////////////////////////////

    private static class MustLock {
        @NonNull
        final Array<CloudLiveTrackLink> links = new Array<>();

        /**
         * Null when no workout is waiting for its period record.
         */
        StdWorkoutId pendingStdWorkoutId;
    }

    /**
     * Receives a non-null url exactly when netResult is SUCCESS; every failure arrives with null.
     */
    public interface ShareUrlCallback {

        void onComplete(@NonNull NetResult netResult, @Nullable String url);
    }

    // ///////////////////////////////////////////////////////////////////////
    // SINGLETON
    // ///////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private static StdLiveTrackLinksManager sInstance;

    @NonNull
    public static StdLiveTrackLinksManager get() {
        // Resolves the manager registered with StdApp on first use and keeps it in the static
        // field for later calls.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdLiveTrackLinksManager.class);
        }
        return sInstance;
    }

    private static boolean equals(@Nullable Object object1, @Nullable Object object2) {
        // Null-safe equality: two nulls are equal, one null is unequal, otherwise object1's equals
        // decides.
        return (object1 == object2) || ((object1 != null) && object1.equals(object2));
    }

}
