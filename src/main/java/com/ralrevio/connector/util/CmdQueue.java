/*
 * Runs commands one at a time on a single worker thread, taking them from two lists and scanning
 * P1 before P2. Callers add commands; the thread calls sendReq, then polls once a second until
 * onCmdRsp marks the current command or its response timeout passes. Most failures leave the
 * command queued for another attempt until maxAttempts is reached, and blacklist its client so
 * other clients' commands go first. All queue state lives in one MustLock object that the worker
 * and the queue methods lock on, and add and onCmdRsp interrupt the worker to cut its sleep short.
 */
package com.ralrevio.connector.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CmdQueue {
	
	// --------------------------------------------------------------------------------------------
	
	public static enum CmdSendResult {
		/**
		 * The worker waits for a response only after SENT_OK and SEND_OK_BUT_REPEAT; the other
		 * results are handled as soon as sendReq returns.
		 */
		SENT_OK,				// sent ok, awaiting rsp
		SEND_FAIL,				// could not send
		SEND_OK_BUT_REPEAT,		// sent - but we should repeat
		SEND_FAIL_DONE,			// could not send - but no point trying again
		SENT_OK_DONE			// no need to wait for rsp, done
	}
	
	// --------------------------------------------------------------------------------------------
	
	public static abstract class Cmd {
		
		/**
		 * Commands sharing a clientId are blacklisted together and are removed together by
		 * clearClient and clearTag.
		 */
		@NonNull
		private final Object clientId;

		@NonNull
		private final Object cmdId;

		/**
		 * When non-null, add replaces a queued command with equal clientId, cmdId and uniqueId in
		 * place instead of appending.
		 */
		@Nullable
		private final Object uniqueId; // uniqueId used to replace (P1/P2 only)

		@Nullable 
		private final Object tag; // tag used to clear (P1/P2 only)
		
		/**
		 * How long the worker polls for a response after each send, measured from just before
		 * sendReq is called.
		 */
		private final int rspTimeoutMs;
		
		/**
		 * Compared with the attempt count after each send: with 3 the third send is the last
		 * attempt, and 0 or 1 make the first send the last.
		 */
		private final int maxAttempts;
		
		// Guarded by 'this'
		private int attempts;
		
		// Guarded by 'this'
		private Boolean rspOk;

		// Guared by 'this'
		@Nullable
		private Object rspObject;
		
		// Must send & wait wth rsp timeout
		// If no rsp avail by rsp timeout, try again upto maxAttempts
		protected Cmd(@NonNull Object clientId, @NonNull Object cmdId, @Nullable Object uniqueId, @Nullable Object tag, 
				int rspTimeoutMs,
				int maxAttempts) {
					this.clientId = clientId;
					this.cmdId = cmdId;
					
					this.uniqueId = uniqueId;
					this.tag = tag;
					
					this.rspTimeoutMs = rspTimeoutMs;
					this.maxAttempts = maxAttempts;
				}
		
		protected void onCmdFail() {}
		
		protected void onCmdRspOk(@Nullable Object rspObject) {}
		
		/**
		 * Equality is fixed to identity so the lists' remove(cmd) drops exactly this instance;
		 * matches does the value comparison.
		 */
		@Override
		public final boolean equals(Object o) {
			return super.equals(o);
		}
		
		@Override
		public final int hashCode() {
			return super.hashCode();
		}

		/**
		 * Two distinct commands match when clientId and cmdId are equal and uniqueId is equal or
		 * null on both; tag and timing are not compared.
		 */
		public boolean matches(@Nullable Cmd cmd) {
			if (cmd == null) 
				return false;
			
			if (equals(cmd))
				return true;
			
			if (!clientId.equals(cmd.clientId))
				return false;

			if (!cmdId.equals(cmd.cmdId))
				return false;

			if (uniqueId != null ? !uniqueId.equals(cmd.uniqueId) : cmd.uniqueId != null)
				return false;
			
			return true;
		}

		/**
		 * Called by the worker right after each sendReq, so the first send returns 1.
		 */
		public synchronized int incAttempts() {
			return ++attempts;
		}

		// This is the cmd we want to send
		// tell us result - just sent
		// this runs on the CmdQueues thread
		@NonNull
		public abstract CmdSendResult sendReq();
		
		/**
		 * Looser than matches(Cmd): uniqueId is not compared, so any queued variant of the same
		 * client and command counts.
		 */
		public boolean matches(@NonNull Object clientId, @NonNull Object cmdId) {
			return this.clientId.equals(clientId) && this.cmdId.equals(cmdId);
		}
		
		/**
		 * Setting rspOk back to null makes the next wait loop treat a response left from an
		 * earlier attempt as absent.
		 */
		private synchronized void resetRspInfo() {
			rspOk = null;
			rspObject = null;
		}
		
		@Override
		public String toString() {
			return clientId.toString() + ":" + cmdId.toString();
		}
		
		@Nullable
		private synchronized Boolean isRspOk() {
			return rspOk;
		}

		/**
		 * Called from onCmdRsp under the queue lock; the worker reads the result through isRspOk
		 * while polling.
		 */
		private synchronized void setRspInfo(boolean ok, @Nullable Object rspObject) {
			this.rspOk = ok;
			this.rspObject = rspObject;
		}
		
	}
	
	// --------------------------------------------------------------------------------------------

	@NonNull
	private final MustLock mustLock = new MustLock();

	@NonNull
	private final Thread mThread = new Thread() {

		@Override
		public void run() {
			// The stop flag is checked only between commands, so a command in its response wait
			// keeps polling until a response or its timeout before the loop ends.
			SensorDetailsQueue: while (!stopRequested()) { // for each cmd in queue
				// getNextCmd also records the choice as the current command, which onCmdRsp checks
				// incoming responses against.
				final Cmd cmd = getNextCmd();
				if (cmd == null) {
					safeSleep("nothing to do");
					continue SensorDetailsQueue;
				}
				
				// Taken before sendReq so the timeout window includes the time spent sending.
				final long sendUpTimeMs = TimePeriod.upTimeMs();
				
				final CmdSendResult sendResult = cmd.sendReq();
				
				final int attempt = cmd.incAttempts();
				final boolean isLastAttempt = attempt >= cmd.maxAttempts;

				switch(sendResult) { 
				case SENT_OK_DONE:
					logger.v(">>", cmd, attempt, "done");
					synchronized (mustLock) {
						// Removing from both lists is needed because the worker does not track
						// which list the command came from; removing an instance that is no longer
						// listed, such as after clearClient or stop, does nothing.
						mustLock.queueP1.remove(cmd);
						mustLock.queueP2.remove(cmd);
					}
					break;
				case SENT_OK:
				case SEND_OK_BUT_REPEAT:
					// log send & wait for rsp
					final boolean wait_rsp = (sendResult == CmdSendResult.SENT_OK);
					logger.v(">>", cmd, attempt);
				
					// Each pass sleeps up to a second, cut short when onCmdRsp interrupts the
					// thread; with rspTimeoutMs 2500 the loop checks at about 0, 1000, 2000 and
					// 3000 ms and stops at the last.
					while(cmd.isRspOk() == null && !TimePeriod.upTimeHasElapsed(sendUpTimeMs, cmd.rspTimeoutMs)) {
						safeSleep("WAIT_RSP");
					}
					
					String rspInfo = TimePeriod.upTimeElapsedMs(sendUpTimeMs) + "ms";
					
					final Boolean rspOk = cmd.isRspOk();
					
					// SEND_OK_BUT_REPEAT leaves the command queued whatever the response, so it is
					// sent again on a later pass.
					if (wait_rsp) {
						if (rspOk != null && rspOk) {
							logger.v("<<", cmd, rspInfo);
							cmd.onCmdRspOk(cmd.rspObject);
							synchronized (mustLock) {
								mustLock.queueP1.remove(cmd); // problem solved - we can dump cmd
								mustLock.queueP2.remove(cmd);
							}
						} else {
							if (rspOk != null) {
								logger.w("<< RSP_FAIL", cmd, rspInfo, isLastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");	
							} else {
								logger.w("<< TIMEOUT", cmd, rspInfo, isLastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
							}	

							synchronized (mustLock) {
								// Unless this was the last attempt the command stays in its list,
								// and getNextCmd skips it while its client is blacklisted.
								mustLock.blacklistedClients.add(cmd.clientId); // let other clients at the trough
								if (isLastAttempt) { // no more attempts - this cmd is toast
									cmd.onCmdFail();
									mustLock.queueP1.remove(cmd); 
									mustLock.queueP2.remove(cmd); 
								} else {
									cmd.resetRspInfo(); // prepare for next attempt									
								}
							}
						}
					} else {
						logger.w("<< SEND_OK_BUT_REPEAT", cmd, rspInfo, "TRY_AGAIN");	
						cmd.resetRspInfo(); // prepare for next attempt
					}
					
					break;
				case SEND_FAIL_DONE:
					logger.w(">> SEND_FAIL_DONE", cmd);
					synchronized (mustLock) { // this cmd is toast
						mustLock.blacklistedClients.add(cmd.clientId); // let other clients at the trough
						mustLock.queueP1.remove(cmd); 
						mustLock.queueP2.remove(cmd); 
					}
					break;
				case SEND_FAIL:
					// could not send. But try again - just in case issue is just with this client
					logger.w(">> SEND_FAIL", cmd, isLastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
					synchronized (mustLock) { 
						mustLock.blacklistedClients.add(cmd.clientId); // let other clients at the trough
						if (isLastAttempt) {
							mustLock.queueP1.remove(cmd); 
							mustLock.queueP2.remove(cmd); 
						}
					}
					break;
				}
			} 
		}

		// interrupted() clears the flag, so an interrupt that arrived while the worker was busy
		// skips one sleep, and an interrupt during the sleep ends it early through the caught
		// exception.
		private void safeSleep(String reason) {
			try {
				if (interrupted())
					return;
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	};

	@NonNull
	private final Logger logger;

	// --------------------------------------------------------------------------------------------
	
	public CmdQueue(@NonNull String name) {
		this.logger = new Logger("CmdQueue-" + name);
	}

	/**
	 * Returns the command the worker last picked, or null if both queues were empty then; it stays
	 * set after the command is removed until the next pick.
	 */
	@Nullable
	public Cmd getCmd() {
		synchronized (mustLock) {
			return mustLock.cmd;
		}
	}
	
	/**
	 * Checks the current command as well as both lists, so a command removed from the lists but
	 * still being processed counts until the worker picks again.
	 */
	public boolean isQueued(@NonNull Object clientId, @NonNull Object cmdId) {
		synchronized(mustLock) {
			if ((mustLock.cmd != null) && mustLock.cmd.matches(clientId, cmdId))
				return true;

			for (Cmd p1 : mustLock.queueP1) {
				if (p1.matches(clientId, cmdId))
					return true;
			}

			for (Cmd p2 : mustLock.queueP2) {
				if (p2.matches(clientId, cmdId))
					return true;
			}
			return false;
		}
	}
	
	// --------------------------------------------------------------------------------------------
	
	@Nullable
	private Cmd getNextCmd() {
		synchronized (mustLock) {
			// With both queues empty the current command is cleared, so onCmdRsp rejects any late
			// response.
			if (mustLock.queueP1.isEmpty() && 
					mustLock.queueP2.isEmpty()) {
				mustLock.cmd = null;
				return null;
			}

			// Picks the first P1 command whose client is not blacklisted, then likewise in P2;
			// with P1 [a1, b1] and client a blacklisted, b1 is sent before a1.
			for (Cmd p1 : mustLock.queueP1) {
				if (!mustLock.blacklistedClients.contains(p1.clientId)) { // this client not been done good yet
					mustLock.cmd = p1;
					return mustLock.cmd;
				}
			}


			for (Cmd p2 : mustLock.queueP2) {
				if (!mustLock.blacklistedClients.contains(p2.clientId)) { // this client not been done good yet
					mustLock.cmd = p2;
					return mustLock.cmd; 
				}
			}
			
			// Arrive here? No cmds for clients not blacklisted - we are toast until another client gets a response
			// Or we give them a fighting chance by clearing the blacklist and trying again
			
			mustLock.blacklistedClients.clear();
			// Reached only with a non-empty queue whose every client is blacklisted; once the
			// blacklist is cleared the recursive call returns the first P1 command, or else the
			// first P2 one, so it recurses at most once.
			mustLock.cmd = getNextCmd();
			return mustLock.cmd;
		}
	}
	
	private boolean stopRequested() {
		synchronized (mustLock) {
			return mustLock.stopRequested;
		}
	}

	/**
	 * Only the chosen list is searched; a replacement keeps the old position, so [A, B, C] with a
	 * new command matching B becomes [A, new, C], and with no uniqueId or no match the command is
	 * appended.
	 */
	public void add(boolean isP1, @NonNull Cmd cmd) {
		synchronized (mustLock) {
			List<Cmd> queue = (isP1) ? mustLock.queueP1 : mustLock.queueP2;
			
			int replacePos = -1; 
			
			if (cmd.uniqueId != null) {
				for (int i = 0, ii = queue.size(); i < ii; ++i) {
					Cmd test = queue.get(i);
					if (test.matches(cmd)) {
						replacePos = i;
						queue.remove(i);
						break;
					}
				}
			}
			
			if (replacePos >= 0) {
				queue.add(replacePos, cmd); // replace
				logger.v("add", cmd, queue.size(), "replace", replacePos);
			} 
			else {
				queue.add(cmd);
				logger.v("add", cmd, queue.size());
			}

		}
		// Interrupting wakes the worker from its idle one-second sleep so the new command is
		// picked up at once.
		mThread.interrupt();
	}
	
	/**
	 * Commands with a null tag never match; returns how many commands were removed from both lists
	 * together.
	 */
	public int clearTag(@NonNull Object clientId, @NonNull Object tag) {
		int count = 0;
		synchronized (mustLock) {
			Iterator<Cmd> it1 = mustLock.queueP1.iterator();
			while (it1.hasNext()) {
				Cmd cmd = it1.next();
				if ((cmd.tag != null) && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
					it1.remove();
					++count;
				}
			}

			Iterator<Cmd> it2 = mustLock.queueP2.iterator();
			while (it2.hasNext()) {
				Cmd cmd = it2.next();
				if ((cmd.tag != null) && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
					it2.remove();
					++count;
				}
			}

		}
		return count;
	}
	
	public boolean containsTag(@NonNull Object clientId, @NonNull Object tag) {
		synchronized (mustLock) {
			for (Cmd cmd : mustLock.queueP1) {
				if ((cmd.tag != null) && cmd.clientId.equals(clientId) && cmd.tag.equals(tag))
					return true;
			}
			
			for (Cmd cmd : mustLock.queueP2) {
				if ((cmd.tag != null) && cmd.clientId.equals(clientId) && cmd.tag.equals(tag))
					return true;
			}
			
		}
		return false;
	}
	
	/**
	 * Returns how many queued commands of the client were removed; a command already being sent
	 * still finishes its current attempt.
	 */
	public int clearClient(@NonNull Object clientId) {
		int count = 0;
		synchronized (mustLock) {
			Iterator<Cmd> it1 = mustLock.queueP1.iterator();
			while (it1.hasNext()) {
				Cmd cmd = it1.next();
				if (cmd.clientId.equals(clientId)) {
					it1.remove();
					++count;
				}
			}

			Iterator<Cmd> it2 = mustLock.queueP2.iterator();
			while (it2.hasNext()) {
				Cmd cmd = it2.next();
				if (cmd.clientId.equals(clientId)) {
					it2.remove();
					++count;
				}
			}

		}
		return count;
	}
	
	public void clearP1() {
		synchronized (mustLock) {
			logger.i("clearP1", mustLock.queueP1.size());
			mustLock.queueP1.clear();
		}
	}

	public void clearP2() {
		synchronized (mustLock) {
			logger.i("clearP2", mustLock.queueP2.size());
			mustLock.queueP2.clear();
		}
	}
	
	// for cmds without response data
	@Nullable
	public Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object cmdId, boolean rspOk) {
		return onCmdRsp(clientId, cmdId, rspOk, null);
	}

	// for cmds with response data
	@Nullable
	public Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object cmdId, boolean rspOk, @Nullable Object rspObject) {
		Cmd cmd;
		synchronized (mustLock) {
			cmd = mustLock.cmd;
			// Only a response for the current command, matched by clientId and cmdId, is stored;
			// any other is logged and null is returned to the caller.
			if (cmd != null && cmd.clientId.equals(clientId) && cmd.cmdId.equals(cmdId)) {
				cmd.setRspInfo(rspOk, rspObject);
			} else {
				logger.e("confirmCmd unexpected", clientId, cmdId, "expecting", cmd);
				cmd = null;
			}
		}
		// Interrupting cuts the worker's wait-loop sleep short so the stored response is handled
		// promptly.
		mThread.interrupt();
		return cmd;
	}

	// --------------------------------------------------------------------------------------------

	public void start() {
		logger.i("start");
		// Thread.start throws IllegalThreadStateException on a second call, so the queue cannot be
		// started again after stop.
		mThread.start();
	}

	public void stop() {
		logger.i("stop");
		synchronized (mustLock) {
			// With the lists emptied, a command still in flight is not sent again, and the worker
			// exits at its next loop check.
			mustLock.stopRequested = true;
			mustLock.queueP1.clear();
			mustLock.queueP2.clear();
		}
		mThread.interrupt();
	}

	// --------------------------------------------------------------------------------------------

	private static class MustLock {

		/**
		 * The command most recently chosen by getNextCmd, shared between the worker and onCmdRsp.
		 */
		@Nullable
		Cmd cmd; 

		@NonNull
		final List<Cmd> queueP1 = new ArrayList<Cmd>();
		
		@NonNull
		final List<Cmd> queueP2 = new ArrayList<Cmd>();

		/**
		 * Clients with a failed send, failed response or timeout since the last clear; it is
		 * cleared only when every queued command belongs to one of them.
		 */
		@NonNull
		final Set<Object> blacklistedClients = new HashSet<Object>();
		
		boolean stopRequested = false;
	}

}
