/*
 * Shows a settings screen of four list items for live-track links: reset all links, edit
 * auto-share settings, share a link that expires at the next midnight, and share a link with no
 * expiry time. Reset asks for confirmation, then fetches the current links from the shared
 * StdLiveTrackLinksManager and starts a delete for each one. The progress dialog closes once the
 * manager reports no links left, or when a delete fails. The share items call checkCreateShareUrl
 * and either pass the returned URL to ShareUtils or alert with the net result. Each network
 * callback checks that the activity is not finished before using it, and auto-share editing is
 * handed to the hosting activity through Parent.
 */
package com.ralrevio.support.livetrack;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.support.R;
import com.ralrevio.support.cloud.CloudLiveTrackLink;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.ShareUtils;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdProgressDialog;
import com.ralrevio.support.view.UserRequest;

public class StdLiveTrackCfgLinksFragment extends StdFragment {
    
    static final private Logger L = new Logger("StdLiveTrackCfgLinksFragment");
    
    /**
     * One dialog instance is reused by both reset and share; its title is set again before each
     * show, so the constructor's string is only the starting title.
     */
    @NonNull
    private final StdProgressDialog mStdProgressDialog = new StdProgressDialog(R.string.REQUESTING_LIVE_TRACK_LINK);
    
    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment framework adds the
        // returned view to the container itself.
        final View view = inflater.inflate(R.layout.std_livetrack_cfg_links_fragment, container, false);
        
        // Each item's listener only forwards to a private handler, which keeps the click logic out
        // of onCreateView.
        final StdListViewItem slvi_reset_links = findViewByIdNonNull(view, R.id.sltclf_reset_links);
        slvi_reset_links.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem stdListViewItem) {
                onResetLinksClicked();
            }
        });
        
        final StdListViewItem slvi_share_auto = findViewByIdNonNull(view, R.id.sltclf_share_auto);
        slvi_share_auto.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem stdListViewItem) {
                onEditAutoShareSettingsClicked();
            }
        });
        
        final StdListViewItem slvi_share_end_day = findViewByIdNonNull(view, R.id.sltclf_share_end_day);
        slvi_share_end_day.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem stdListViewItem) {
                onShareEndDayLinkClicked();
            }
        });
        
        final StdListViewItem slvi_share_forever = findViewByIdNonNull(view, R.id.sltclf_share_forever);
        slvi_share_forever.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem stdListViewItem) {
                onShareLinkForeverClicked();
            }
        });
        
        return view;
    }
    
    /**
     * Returns the host activity as a Parent when it implements the interface. Otherwise it logs an
     * error and returns a Parent that does nothing, so the auto-share click is ignored instead of
     * failing a cast.
     */
    @NonNull
    private Parent getParent() {
        final Activity activity = getActivityNonNull();
        if (activity instanceof Parent) {
            return (Parent) activity;
        }
        
        L.e("getParent no parent");
        
        return new Parent() {

            @Override
            public void launchStdLiveTrackCfgAutoShareFragment() {
            }
            
        };
    }
    
    private void onEditAutoShareSettingsClicked() {
        getParent().launchStdLiveTrackCfgAutoShareFragment();
    }
    
    /**
     * Nothing touches the network until the user confirms; only onConfirmation goes on to
     * onResetLinksConfirmed, so cancelling leaves the links as they are.
     */
    private void onResetLinksClicked() {
        UserRequest.confirm(getActivityNonNull(), 0, R.string.RESET_ALL_LINKS, "Are you sure you want to reset your live track links?", new UserRequest.ConfirmationListener() {
            @Override
            protected void onConfirmation() {
                onResetLinksConfirmed();
            }
        });
    }

    /**
     * Resets in two stages: fetchLinks first brings the manager's list up to date, so the deletes
     * act on the server's current set; then one delete is started per link.
     */
    private void onResetLinksConfirmed() {
        final StdLiveTrackLinksManager stdLiveTrackLinksManager = StdLiveTrackLinksManager.get();
        
        // Display progress dialog
        mStdProgressDialog.setTitle(R.string.RESETTING_LIVE_TRACK_LINKS);
        // The dialog is shown before the fetch, so it stays up through both the fetch and the
        // deletes.
        mStdProgressDialog.show(getActivityNonNull(), 10000);
        
        L.v(">> StdLiveTrackLinksManager fetchLinks in onResetLinksConfirmed");
        stdLiveTrackLinksManager.fetchLinks(new NetResult.NetResultCallback() {
            @Override
            public void onComplete(@NonNull NetResult netResult) {
                final boolean ok = netResult.success();
                L.ve(ok, "<< StdLiveTrackLinksManager fetchLinks in onResetLinksConfirmed", netResult);
                
                // The result can arrive after the user has left the screen; getActivityNotFinished
                // then returns null, and the callback stops without alerting or touching the
                // dialog.
                final Activity activity = StdLiveTrackCfgLinksFragment.this.getActivityNotFinished();
                if (activity == null) {
                    L.e("onResetLinksConfirmed no activity");
                    return;
                }
                
                if (ok) {
                    final StdLiveTrackLinksManager stdLiveTrackLinksManager = StdLiveTrackLinksManager.get();
                    
                    // Read only after a successful fetch, so this is the list the server just
                    // returned.
                    final ReadOnlyArray<CloudLiveTrackLink> links = stdLiveTrackLinksManager.getLinks();

                    final int nLinks = links.size();
                    L.v("onResetLinksConfirmed", nLinks, "links to delete");
                    
                    // With no links there are no delete callbacks to close the dialog, so it is
                    // cancelled here.
                    if (nLinks == 0) {
                        mStdProgressDialog.cancel();
                        return;
                    }

                    // Every delete is started at once without waiting for the one before, so the
                    // callbacks can arrive in any order. For example, three links start three
                    // deleteLink calls, and the dialog closes in whichever callback sees the
                    // manager's list reach size 0.
                    for (int ii = 0 ; ii < nLinks ; ii++) {
                        final CloudLiveTrackLink link = links.getNonNull(ii);
                        
                        L.v(">> StdLiveTrackLinksManager deleteLink in onResetLinksConfirmed");
                        stdLiveTrackLinksManager.deleteLink(link, new NetResult.NetResultCallback() {
                            @Override
                            public void onComplete(@NonNull NetResult netResult) {
                                final boolean ok2 = netResult.success();
                                L.ve(ok2, "<< StdLiveTrackLinksManager deleteLink in onResetLinksConfirmed", netResult);
                                
                                final Activity activity = StdLiveTrackCfgLinksFragment.this.getActivityNotFinished();
                                if (activity == null) {
                                    L.e("onResetLinksConfirmed no activity");
                                    return;
                                }
                                
                                // A failed delete closes the dialog and alerts. Deletes already
                                // started keep running, and each later failure shows its own
                                // alert.
                                if (!ok2) {
                                    mStdProgressDialog.cancel();
                                    UserRequest.alertCloudResult(activity, netResult);
                                    return;
                                }
                                
                                // The manager's current list size decides when to close, not a
                                // local counter of finished callbacks.
                                final int nLinksRemaining = stdLiveTrackLinksManager.getLinks().size();
                                L.v("onResetLinksConfirmed", nLinksRemaining, "remaining");
                                if (nLinksRemaining == 0) {
                                    mStdProgressDialog.cancel();
                                }
                                
                            }
                        });
                    }
                } else {
                    // When the fetch fails, no deletes are started and the net result is shown to
                    // the user.
                    UserRequest.alertCloudResult(activity, netResult);
                }
            }
        });
    }

    private void onShareEndDayLinkClicked() {
        // The expiry is the instant given by TimeInstant.nextMidnight.
        onShareLinkWithExpiry(TimeInstant.nextMidnight());
    }
    
    private void onShareLinkForeverClicked() {
        // Passes null as the expiry time; checkCreateShareUrl receives it unchanged.
        onShareLinkWithExpiry(null);
    }
    
    /**
     * Shared by both share items, which differ only in the expiry time passed through to
     * checkCreateShareUrl.
     */
    private void onShareLinkWithExpiry(@Nullable TimeInstant expiryTime) {
        final StdLiveTrackLinksManager stdLiveTrackLinksManager = StdLiveTrackLinksManager.get();
        
        // Display progress dialog
        mStdProgressDialog.setTitle(R.string.REQUESTING_LIVE_TRACK_LINK);
        mStdProgressDialog.show(getActivityNonNull(), 10000);
        
        L.v(">> StdLiveTrackLinksManager checkCreateShareUrl in onShareLinkWithExpiry");
        stdLiveTrackLinksManager.checkCreateShareUrl(expiryTime, new StdLiveTrackLinksManager.ShareUrlCallback() {
            @Override
            public void onComplete(@NonNull NetResult netResult, @Nullable String shareUrl) {
                // The dialog is cancelled before the activity check, so it closes even when the
                // result is then dropped.
                mStdProgressDialog.cancel();
                
                final Activity activity = StdLiveTrackCfgLinksFragment.this.getActivityNotFinished();
                if (activity == null) {
                    L.e("<< StdLiveTrackLinksManager checkCreateShareUrl in onShareLinkWithExpiry no activity", netResult);
                    return;
                }
                
                // Success is judged by whether a URL came back, not by netResult.success(); a null
                // URL alerts with the net result.
                if (shareUrl == null) {
                    L.e("<< StdLiveTrackLinksManager checkCreateShareUrl in onShareLinkWithExpiry", netResult);
                    UserRequest.alertCloudResult(activity, netResult);
                } else {
                    L.v("<< StdLiveTrackLinksManager checkCreateShareUrl in onShareLinkWithExpiry", netResult);
                    ShareUtils.shareLink(activity, R.string.SHARE_LIVE_TRACK_LINK, R.string.wahoo_fitness_live_tracking_website, shareUrl);
                }
            }
        });
    }
    
    @NonNull
    public static Fragment create() {
        return new StdLiveTrackCfgLinksFragment();
    }
    
    /**
     * Host activities implement this to open the auto-share settings screen; see getParent for
     * what happens when they don't.
     */
    public interface Parent {
        void launchStdLiveTrackCfgAutoShareFragment();
    }
    
}
