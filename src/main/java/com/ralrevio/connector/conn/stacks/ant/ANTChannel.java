/*
 * Thin wrapper over one ANT library AntChannel that turns the library's RemoteException and
 * AntCommandFailedException into return values. open returns an ANTChannelOpenResult,
 * setBroadcastData a boolean, acknowledged sends an ANTSendAcknowledgedDataResult, and version
 * requests null on failure. Failures are logged, and successful open, broadcast and send calls log
 * how long they took, in uptime milliseconds, at verbose level. getVersionString builds on
 * requestAntVersion, and raw() hands out the wrapped channel for operations not covered here.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelManagerDevice.ANTSendAcknowledgedDataResult;

public class ANTChannel {

    private static final Logger L = new Logger("ANTChannel");

    /**
     * Merges the library's adapter and channel event handler interfaces so one object can serve
     * both roles.
     */
    public interface Parent extends IAntAdapterEventHandler, IAntChannelEventHandler { }

    public enum ANTChannelOpenResult {
        REMOTE_EXCEPTION,           // RemoteException thrown while opening
        COMMAND_FAILED,             // Command failed
        BACKGROUND_SCAN_IN_USE,     // Background scan currently in progress. Cannot open channel right now.
        SUCCESS;                    // open succeeded
        /**
         * Lets callers test the outcome without comparing against SUCCESS themselves. Every other
         * constant counts as failure.
         */
        public boolean success() {      
            return this == SUCCESS;
        }    
    }
    
    @NonNull
    private final AntChannel mAntChannel;

    public ANTChannel(@NonNull AntChannel antChannel) {
        mAntChannel = antChannel;
    }

    @Nullable
    public String getVersionString() {
        // Either exception inside requestAntVersion yields null, so a null here covers every
        // failure to get a version.
        final AntVersionMessage antVersionMessage = requestAntVersion();

        if (antVersionMessage != null) {
            final String antVersionMessageStr = antVersionMessage.getVersionString();
            return antVersionMessageStr;
        } else {
            return null;
        }
    }

    @NonNull
    public ANTChannelOpenResult open(@NonNull ChannelId channelId) {
        try {
            final long prevUpTimeMs = TimePeriod.upTimeMs();
            
            // The channel ID is set before open so the channel opens with it. If setChannelId
            // throws, open is never attempted and the same catch blocks report the failure.
            mAntChannel.setChannelId(channelId);
            mAntChannel.open();

            L.v("open took", TimePeriod.upTimeElapsedMs(prevUpTimeMs), "ms");
            return ANTChannelOpenResult.SUCCESS;
            
        } catch (RemoteException e) {
            L.e("open RemoteException", e);
            e.printStackTrace();
            return ANTChannelOpenResult.REMOTE_EXCEPTION; 
            
        } catch (AntCommandFailedException e) {
            // A missing reason, and every reason other than BACKGROUND_SCAN_IN_USE, collapse to
            // COMMAND_FAILED. The background-scan case is logged only as a warning, with no stack
            // trace, because the enum marks it as a temporary refusal.
            AntCommandFailureReason reason = e.getFailureReason();
            if (reason == null) {
                L.e("open failureReason null");
                return ANTChannelOpenResult.COMMAND_FAILED;
            } else {
                switch (reason) {
                
                case BACKGROUND_SCAN_IN_USE:
                    L.w("open", ANTChannelManager.toHrString(e));
                    return ANTChannelOpenResult.BACKGROUND_SCAN_IN_USE;
                    
                default:
                    L.e("open", ANTChannelManager.toHrString(e));
                    e.printStackTrace();
                    return ANTChannelOpenResult.COMMAND_FAILED;
                }
            }
        }
    }

    /**
     * Calls made on the returned channel skip this class's exception mapping and logging.
     */
    @NonNull
    public AntChannel raw() {
        return mAntChannel;
    }

    public void release() {
        L.i("release");
        mAntChannel.release();
    }

    @Nullable
    public AntVersionMessage requestAntVersion() {
        
        try {
            // Both exception types are logged and turned into null, so callers must handle a
            // missing version.
            return mAntChannel.requestAntVersion();
            
        } catch (RemoteException e) {
            L.e("requestAntVersion RemoteException", e);
            e.printStackTrace();
            return null;
        
        } catch (AntCommandFailedException e) {
            L.e("requestAntVersion AntCommandFailedException", e);
            e.printStackTrace();
            return null;
        }
    }


    /**
     * @return true if success
     */
    public boolean setBroadcastData(@NonNull byte[] data) {
        
        // Only RemoteException is caught here, and it maps to false. True means the library call
        // returned normally.
        try {
            final long prevUpTimeMs = TimePeriod.upTimeMs();
            
            mAntChannel.setBroadcastData(data);
            
            L.v("setBroadcastData took", TimePeriod.upTimeElapsedMs(prevUpTimeMs), "ms");
            return true;
            
        } catch (RemoteException e) {
            L.e("setBroadcastData RemoteException", e);
            e.printStackTrace();
            return false;
        }
    }

    @NonNull
    public ANTSendAcknowledgedDataResult startSendAcknowledgedData(@NonNull byte[] data) {
        try {
            final long prevUpTimeMs = TimePeriod.upTimeMs();

            mAntChannel.startSendAcknowledgedData(data);
            
            L.v("startSendAcknowledgedData took", TimePeriod.upTimeElapsedMs(prevUpTimeMs), "ms");
            return ANTSendAcknowledgedDataResult.SUCCESS;
            
        } catch (RemoteException e) {
            // Unlike open, this path does not print the stack trace. A lost remote connection is
            // reported as FAIL_NOT_CONNECTED.
            L.e("startSendAcknowledgedData RemoteException", e);
            return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                            
        } catch (AntCommandFailedException e) {
            L.e("startSendAcknowledgedData AntCommandFailedException", e);
            
            // Only two reasons get their own result: TRANSFER_IN_PROGRESS gives FAIL_BUSY and
            // CANCELLED gives CANCELLED. A null reason and all other listed reasons give
            // FAIL_NOT_CONNECTED, so an IO_ERROR and a TRANSFER_FAILED, for example, look the same
            // to the caller.
            AntCommandFailureReason reason = e.getFailureReason();
            if (reason == null) {
                return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
            } else {
                switch (reason) {
                case UNKNOWN:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;

                case BACKGROUND_SCAN_IN_USE:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;

                case CHANNEL_RELEASING:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;

                case CHANNEL_RESPONSE:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;

                case IO_ERROR:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;


                case INVALID_REQUEST:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;


                case TRANSFER_FAILED:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;

                case TRANSFER_IN_PROGRESS:
                    return ANTSendAcknowledgedDataResult.FAIL_BUSY;


                case CANCELLED:
                    return ANTSendAcknowledgedDataResult.CANCELLED;

                default:
                    // An unlisted reason is passed to Logger.assert_. If that call returns, the
                    // result falls back to FAIL_NOT_CONNECTED.
                    Logger.assert_(reason);
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                }
            }
        } 
    }
}
