package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

import java.util.Arrays;

/**
 * ANTAckCmdQueue ensures CommandDatas are sent one at a time.
 */
public abstract class ANTAckCmdQueue {
	
	@NonNull
	private final static Logger L = new Logger("ANTAckCmdQueue");
	
	/**
	 * Called while ML is held. If success() is false, the command is dropped rather than left
	 * pending.
	 */
	protected abstract @NonNull ANTChannelManagerDevice.ANTSendAcknowledgedDataResult sendAckCmd(@NonNull byte[] ackPayload);
	
	@NonNull
	private final MustLock ML = new MustLock();
	/**
	 * cmds holds waiting commands in send order. cmd is the one sent and awaiting confirm() or
	 * retry(), or null if none. At most one command is in flight.
	 */
	private static class MustLock {
		@NonNull
		final Array<AckCmd> cmds = new Array<AckCmd>();
		
		AckCmd cmd;
	}
	
	private static class AckCmd {
		@NonNull
		final Object key;
		
		@NonNull
		final byte[] data;
		
		private AckCmd(@NonNull Object key, @NonNull byte[] data) {
			this.key = key;
			this.data = data;
		}

		/**
		 * Hash and equality use only the key, so queue() replacement and isQueued() lookup ignore
		 * the data.
		 */
		@Override
		public int hashCode() {
			return key.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AckCmd other = (AckCmd) obj;
			if (!key.equals(other.key))
				return false;
			return true;
		}
		@Override
		public String toString() {
			return "AckCmd [" + key + " " + Arrays.toString(data) + "]";
		}
	}
	
	/**
	 * Sends the next queued ACK command if none is pending.
	 */
	public void checkSendNextAckCmd() {
		checkSendNext();
	}
	
	/**
	 * Returns true if an ACK command with the given key is pending or queued.
	 */
	public boolean isQueued(@NonNull Object key) {
		synchronized (ML) {
			if (ML.cmd != null && key.equals(ML.cmd.key)) {
				return true;
			}
			// AckCmd equality only compares keys
			if (ML.cmds.contains(new AckCmd(key, new byte[0]))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Queues an ACK command, replacing any queued command with the same key.
	 */
	public void queue(@NonNull Object key, @NonNull byte[] cmd) {
		synchronized (ML) {
			final AckCmd ackCmd = new AckCmd(key, cmd);
				
			// The replaced entry is removed and the new one appended at the tail, so it loses its
			// old position. A pending cmd with the same key is not replaced.
			if (ML.cmds.remove(ackCmd)) {
				L.v("queue replace", ackCmd); 
			} else {
				L.v("queue", ackCmd); 
			}
			
			ML.cmds.add(ackCmd);
			checkSendNextAckCmd();
		}
	}
	
	/**
	 * Confirms the previous ACK command was sent successfully.
	 */
	public void confirm() {
		synchronized (ML) {
			L.v("confirm", ML.cmd);
			// This clears whatever is pending without checking which command was acknowledged.
			ML.cmd = null;
			checkSendNext();
		}
	}
	
	/**
	 * Retries the previous ACK command that failed.
	 */
	public void retry() {
		synchronized (ML) {
			L.w("retry", ML.cmd);
			if (ML.cmd != null) {
				// The failed command goes back to the head, so it is resent before anything queued
				// after it.
				ML.cmds.add(0, ML.cmd); // retry the command
				ML.cmd = null;
			}
			checkSendNext();
		}
	}
	
	private void checkSendNext() {
		synchronized (ML) {
			if (ML.cmd == null) {
				ML.cmd = ML.cmds.popFirst();
				if (ML.cmd != null) {
					final ANTChannelManagerDevice.ANTSendAcknowledgedDataResult result = sendAckCmd(ML.cmd.data);
					final boolean success = result.success();
					L.ve(success, "checkSendNext", ML.cmd, result);
					// A failed send is discarded, not requeued. Because cmd becomes null, a later
					// retry() has nothing to put back.
					if (!success) {
						ML.cmd = null;
					}
				}
			}
		}
	}

}
