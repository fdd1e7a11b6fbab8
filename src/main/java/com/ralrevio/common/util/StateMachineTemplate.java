/*
 * Runs a two-state machine. Public calls and a poller each become an Event, which handleEvent
 * passes under a lock to the current State, whose switch ignores it, rejects it or moves to
 * another state. setState sends state_exit to the old state and state_entry to the new one, then
 * starts or stops the poller, so after each transition polling runs only if the new state is
 * State2. State2 returns to State1 on event1, or once the poll count passes 30.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;

/**
 * Simple template state machine / polling template sample.
 */
public class StateMachineTemplate {

	@NonNull
	private static final Logger L = new Logger("StateMachineTemplate");

	private enum Event {
		event1, event2, poll, state_exit, state_entry
	}

	private abstract class State {
		abstract boolean handleEvent(@NonNull Event event, @NonNull Object... extras);

		@NonNull
		public abstract String toString();

		abstract boolean polls();

		/**
		 * Returning true marks the event as handled, while unexpected returns false; that result
		 * flows back to callers of doSomething1 and doSomething2.
		 */
		boolean ignore(@NonNull Event event) {
			L.i("handleEvent ignore", event);
			return true;
		} // ignore 

		boolean unexpected(@NonNull Event event) {
			L.i("handleEvent unexpected", event);
			return false;
		} // unexpected
	}

	private class State1 extends State {

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... extras) {
			switch (event) {
			case state_entry:
				return ignore(event);
			case state_exit:
				return ignore(event);
			case event1:
				return setState(new State2(), "event1");
			case event2:
				return ignore(event);
			case poll:
				return unexpected(event);
			default:
				Logger.assert_("Unhandled event " + event + "in state" + this);
				return false;
			}
		}

		@NonNull
		@Override
		public String toString() {
			return "State1";
		}

		@Override
		boolean polls() {
			return false;
		}

	}

	private class State2 extends State {

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... extras) {
			switch (event) {
			case state_entry:
				return ignore(event);
			case state_exit:
				return ignore(event);
			case event1:
				// event1 extras must be a String followed by a Long, in the order doSomething1
				// passes them; any other types fail the casts.
				String str = (String) extras[0];
				Long id = (Long) extras[1];
				L.e("handleEvent", event, str, id);
				return setState(new State1(), "event1");
			case event2:
				return unexpected(event);
			case poll:
				Long pollCount = (Long) extras[0];
				// A count of 31 or more times out back to State1; at counts 5, 10 and so on up to
				// 30 it only logs.
				if (pollCount > 30L) {
					setState(new State1(), "TIMEOUT");
				} else if (pollCount % 5L == 0L) {
					L.i("handleEvent", event, "still", this);
				}
				return true;
			default:
				Logger.assert_("Unhandled event " + event + "in state" + this);
				return false;
			}
		}

		@NonNull
		@Override
		public String toString() {
			return "State2";
		}

		@Override
		boolean polls() {
			return true;
		}

	}

	private class MustLock {
		/**
		 * Starts in State1; state is read and replaced only inside blocks synchronized on this
		 * holder.
		 */
		@NonNull State state = new State1();
	}

	@NonNull private final MustLock lock = new MustLock();

	@NonNull
	private final Poller mPoller = new Poller(1000, "StateMachineTemplate") {

		@Override
		protected void onPoll() {
			handleEvent(Event.poll, mPoller.getPollCountSec());
		}

	};

	public boolean doSomething1(@NonNull String str, long id) {
		L.i("doSomething1", str, id);
		return handleEvent(Event.event1, str, id);
	} // doSomething1

	public boolean doSomething2() {
		L.i("doSomething2");
		return handleEvent(Event.event2);
	} // doSomething2

	private boolean handleEvent(@NonNull Event event, @NonNull Object... extras) {
		synchronized (lock) {
			return lock.state.handleEvent(event, extras);
		}
	} // handleEvent

	/**
	 * Called from inside a state's handleEvent while handleEvent already holds the lock; Java
	 * monitors are reentrant, so the nested synchronized does not block.
	 */
	private boolean setState(@NonNull State newState, @NonNull String reason) {
		synchronized (lock) {
			L.i("setState", lock.state, "to", newState, "because", reason);

			lock.state.handleEvent(Event.state_exit);

			lock.state = newState;
			L.setPrefix(newState.toString());

			lock.state.handleEvent(Event.state_entry);

			if (newState.polls()) {
				mPoller.restart();
			} else {
				mPoller.stop();
			}

			return true;
		}
	} // setState

}
