/*
 * Holds one process-wide CmdQueue behind static methods, so Bluetooth LE code can queue commands
 * and report their responses without passing a queue around. start must run before any other call.
 * Until then, and again after stop, each method logs an error and returns a neutral value instead
 * of touching the queue: nothing is added, 0 is cleared, containsTag gives false and onCmdRsp
 * gives null. The two add shortcuts and the three-argument onCmdRsp only forward to add and the
 * four-argument onCmdRsp, so each inherits their not-started check.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.CmdQueue;
import com.ralrevio.connector.util.CmdQueue.Cmd;

public class BTLECmdQueue {

    @NonNull
    private static final Logger logger = new Logger("BTLECmdQueue");

    /**
     * Null before start and after stop; every static method checks it before delegating.
     */
    private static CmdQueue INSTANCE;

    public static void add(boolean priority, @NonNull Cmd cmd) {
        if (INSTANCE == null) {
            logger.e("add queue not started");
        } else {
            INSTANCE.add(priority, cmd);
        }
    }

    public static void addP1(@NonNull Cmd cmd) {
        add(true, cmd);
    }

    public static void addP2(@NonNull Cmd cmd) {
        add(false, cmd);
    }

    public static int clearClient(@NonNull Object client) {
        if (INSTANCE == null) {
            logger.e("clearClient queue not started");
            return 0;
        } else {
            return INSTANCE.clearClient(client);
        }
    }

    public static int clearTag(@NonNull Object client, @NonNull Object tag) {
        if (INSTANCE == null) {
            logger.e("clearTag queue not started");
            return 0;
        } else {
            return INSTANCE.clearTag(client, tag);
        }
    }

    public static boolean containsTag(@NonNull Object client, @NonNull Object tag) {
        if (INSTANCE == null) {
            logger.e("containsTag queue not started");
            return false;
        } else {
            return INSTANCE.containsTag(client, tag);
        }
    }

    @Nullable
    public static Cmd onCmdRsp(@NonNull Object client,
                               @NonNull Object tag,
                               boolean success,
                               @Nullable Object data) {
        if (INSTANCE == null) {
            logger.e("onCmdRsp not started", client);
            return null;
        } else {
            return INSTANCE.onCmdRsp(client, tag, success, data);
        }
    }

    @Nullable
    public static Cmd onCmdRsp(@NonNull Object client,
                               @NonNull Object tag,
                               boolean success) {
        // Passes null as the response data.
        return BTLECmdQueue.onCmdRsp(client, tag, success, null);
    }

    public static void start() {
        if (INSTANCE == null) {
            logger.i("start");
            // A second start only logs, leaving the running queue and whatever it holds in place.
            INSTANCE = new CmdQueue("BTLECmdQueue");
            INSTANCE.start();
        } else {
            logger.e("start already started");
        }
    }

    public static void stop() {
        if (INSTANCE != null) {
            logger.i("stop");
            // The queue is stopped before the reference is dropped. After this, calls log errors
            // until start creates a fresh queue.
            INSTANCE.stop();
            INSTANCE = null;
        } else {
            logger.e("stop already stopped");
        }
    }
}
