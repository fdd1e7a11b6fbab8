/*
 * A two-stage holder: pending stores a candidate, and confirm promotes that candidate or a given
 * value and clears the candidate. Every method locks the instance.
 */
package com.ralrevio.connector.util;

public class PendingValue<T> {

    private T pending;
    private T confirmed;

    public synchronized void pending(T value) {
        pending = value;
    }

    public synchronized void confirm() {
        confirmed = pending;
        pending = null;
    }

    public synchronized void confirm(T value) {
        confirmed = value;
        pending = null;
    }

    public synchronized T getConfirmed() {
        return confirmed;
    }

    public synchronized boolean isConfirmed() {
        return confirmed != null;
    }

}
