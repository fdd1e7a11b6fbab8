/*
 * Keeps one CmdQueue behind static methods so every caller shares the same queue. start() creates
 * and starts it, and stop() stops it and drops the reference. The other methods forward to the
 * queue only while it exists. When it is not started they log an error and return a neutral value:
 * nothing for the add methods, 0 for the clear methods, false for the queries and null for
 * onCmdRsp. Callers must call start() before they queue commands, and can call it again only after
 * stop().
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.CmdQueue;

/**
 * Static ANT+ command queue shared by all ANT+ devices.
 * 
 * <ul>
 * <li> The queue is created by {@code start()} and released by {@code stop()}.</li>
 * <li> Calls made while the queue is not started are logged and ignored.</li>
 * </ul>
 */
public class ANTCmdQueue {

    /**
     * Null while stopped and non-null between start() and stop(); every method checks it before
     * use.
     */
    private static CmdQueue INSTANCE;

    private static final Logger logger = new Logger("ANTCmdQueue");
    
    /**
     * isP1 is passed unchanged to CmdQueue.add. A command added before start() is dropped and not
     * kept for later.
     */
    public static void add(boolean isP1, @NonNull CmdQueue.Cmd cmd) {
        if (INSTANCE == null) {
            logger.e("add queue not started");
        } else {
            INSTANCE.add(isP1, cmd);
        }
    }
    
    /**
     * P1 maps to isP1=true and P2 to isP1=false.
     */
    public static void addP1(@NonNull CmdQueue.Cmd cmd) {
        add(true, cmd);
    }
    
    public static void addP2(@NonNull CmdQueue.Cmd cmd) {
        add(false, cmd);
    }
    
    /**
     * Returns the count reported by CmdQueue.clearClient, or 0 when the queue is not started.
     */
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
    
    public static boolean isQueued(@NonNull Object client, @NonNull Object tag) {
        if (INSTANCE == null) {
            logger.e("containsTag queue not started");
            return false;
        } else {
            return INSTANCE.isQueued(client, tag);
        }
    }
    
    /**
     * Hands the response for client and tag to the queue and returns the Cmd it gives back, or
     * null when the queue is not started.
     */
    public static @Nullable CmdQueue.Cmd onCmdRsp(@NonNull Object client, @NonNull Object tag, boolean success, @Nullable Object message) {
        if (INSTANCE == null) {
            logger.e("onCmdRsp not started", client);
            return null;
        } else {
            return INSTANCE.onCmdRsp(client, tag, success, message);
        }
    }
    
    public static @Nullable CmdQueue.Cmd onCmdRsp(@NonNull Object client, @NonNull Object tag, boolean success) {
        // Same as the four-argument form with a null message.
        return onCmdRsp(client, tag, success, null);
    }

    /**
     * A second start() without a stop() in between logs an error and keeps the existing queue.
     */
    public static void start() {
        if (INSTANCE == null) {
            logger.i("start");
            INSTANCE = new CmdQueue("ANTCmdQueue");
            INSTANCE.start();
        } else {
            logger.e("start already started");
        }
    }
    
    public static void stop() {
        if (INSTANCE != null) {
            logger.i("stop");
            INSTANCE.stop();
            // Clearing the reference sends all later calls to the not-started branch and lets a
            // later start() create a fresh queue.
            INSTANCE = null;
        } else {
            logger.e("stop already stopped");
        }
    }
}
