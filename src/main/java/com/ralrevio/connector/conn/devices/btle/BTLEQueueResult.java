/*
 * Result codes for queueing a GATT command; success() folds the two failure reasons into false.
 */
package com.ralrevio.connector.conn.devices.btle;

/**
 * Outcome of putting a GATT command on the queue. Only QUEUE_COMMAND_OK means the command was
 * queued; its own result arrives later through the GATT callbacks.
 */
public enum BTLEQueueResult {

    QUEUE_COMMAND_OK,

    QUEUE_DISABLED,

    CHAR_NOT_FOUND;

    public boolean success() {
        return this == QUEUE_COMMAND_OK;
    }
}
