/*
 * Plays text patterns of LED colour, buzz and pause steps on a background worker and hands the LED
 * and buzz steps to subclass callbacks on the main looper. start() creates the worker,
 * setPattern() stores a pattern under mustLock and interrupts the worker, and stop() cancels it.
 * The worker idles in an endless sleep, takes and clears the stored pattern when woken, and parses
 * it into Cmd steps. It then runs the steps, batching LED and buzz steps until each sleep step or
 * the end, when post() sends the batch to setLed and setBuzz.
 */
package com.ralrevio.bolt.emulator;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class BLedBuzzerThread {
    
    /**
     * Bound to the main looper, so every Runnable from post(), and with it every setLed and
     * setBuzz call, runs on the main thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * One parsed pattern step: id is the step's letter code, and number holds a packed colour, a
     * buzz value, a sleep time in ms or a repeat count, depending on the id.
     */
    private static class Cmd {
        final @NonNull String id;
        final int number;
        
        Cmd(@NonNull String id, int number) {
            this.id = id;
            this.number = number;
        }
        
        @Override
        public String toString() {
            return "Cmd [" + id + "#" + number + "]";
        }
        
        boolean isBuzz() {
            return id.startsWith("B");
        }
        
        boolean isLed() {
            // T ids count as LED steps too, so they reach setLed with their own id just as L ids
            // do.
            return id.startsWith("L") || id.startsWith("T");
        }

        boolean isRepeat() {
            return id.equals("REPEAT");
        }

        boolean isSleep() {
            return id.startsWith("S");
        }
        
        /**
         * @return null if input pattern invalid
         */
        @Nullable
        static Cmd create(@NonNull String inputPattern) {
            // Splits on '#': a lone REPEAT token means endless repeat, two parts give id and
            // value, and any other shape or id returns null. Example: 'L1#FF0000' gives id L1 with
            // Color.parseColor('#FF0000'), while 'L1#0' gives Color.BLACK. A parse failure in
            // Integer.parseInt or Color.parseColor lands in the catch and also returns null.
            try {
                String[] inputPatternSplit = inputPattern.split("#");
                
                String id = inputPatternSplit[0];
                
                if (inputPatternSplit.length == 1) {
                    if (id.equals("REPEAT")) {
                        return new Cmd("REPEAT", Integer.MAX_VALUE); // infinite repeat
                    } else {
                        return null;
                    }
                }
                
                if (inputPatternSplit.length == 2) {
                    String number = inputPatternSplit[1];

                    // The id must be L plus exactly one digit; L10 or a bare L fails every match
                    // and ends in the null branch.
                    if (id.matches("L\\d")) { // L number
                        if (number.equals("0")) {
                            return new Cmd(id, Color.BLACK);
                        } else {
                            return new Cmd(id, Color.parseColor("#" + number));
                        }
                        
                    } else if (id.matches("T\\d")) { // T number
                        if (number.equals("0")) {
                            return new Cmd(id, Color.BLACK);
                        } else {
                            return new Cmd(id, Color.parseColor("#" + number));
                        }
                        
                    } else if (id.equals("B")) {    // B number
                        return new Cmd(id, Integer.parseInt(number));
                        
                    } else if (id.equals("S")) {    // S number
                        return new Cmd(id, Integer.parseInt(number));
                        
                    } else if (id.equals("REPEAT")) {   // REPEAT number
                        int repeat = Integer.parseInt(number);
                        
                        // A zero count is treated like the bare REPEAT token, so REPEAT#0 repeats
                        // effectively without end.
                        if (repeat == 0) {
                            repeat = Integer.MAX_VALUE;
                        }
                        
                        return new Cmd(id, repeat);
                    } else {
                        return null;
                    }
                    
                } else {
                    return null;
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    /**
     * Guards the worker reference and the pending pattern; every read or write of either happens
     * inside synchronized (mustLock).
     */
    private static class MustLock {
        MyThread thread;
        /**
         * Pending pattern waiting for the worker. The worker sets it back to null once taken, so
         * each setPattern call plays once, and a second call before the worker wakes replaces the
         * first.
         */
        @Nullable String pattern = null;
    }

    private final Logger logger;
    
    private final MustLock mustLock = new MustLock();
    
    BLedBuzzerThread(String owner) {
        logger = new Logger("BLedBuzzerThread-" + owner);
    }

    /**
     * mustLock.thread has to be non-null here, so start() must come before setPattern(). The
     * interrupt wakes the worker from its idle sleep or cuts short a running sleep step.
     */
    void setPattern(@Nullable String inputPattern) {
        logger.i("setPattern", inputPattern);
        
        synchronized (mustLock) {
            mustLock.pattern = inputPattern;
            
            mustLock.thread.interrupt();
        }
    }
    
    void start() {
        logger.i("start");
        
        synchronized (mustLock) {
            if (mustLock.thread == null) {
                mustLock.thread = new MyThread();
                mustLock.thread.start();
            }
        }
    }

    void stop() {
        logger.i("stop");
        
        synchronized (mustLock) {
            if (mustLock.thread != null) {
                // cancel is set before the interrupt so the woken worker sees it at its next check
                // and leaves run(); clearing the reference lets a later start() build a fresh
                // worker.
                mustLock.thread.cancel.set(true);
                mustLock.thread.interrupt();
                mustLock.thread = null;
            }
        }
    }
    
    private class MyThread extends Thread {
        
        private final AtomicBoolean cancel = new AtomicBoolean(false);
        
        @Override
        public void run() {
            logger.v("run");
            
            while (!cancel.get()) {
                try {
                    // infinite sleep - we should only be woken with new instruction
                    logger.v("run no pattern, long sleeping");
                    Thread.sleep(Long.MAX_VALUE);
                    
                } catch (InterruptedException e) {
                    logger.v("run stuff to do");
                }
                
                if (cancel.get()) {
                    break;
                }
                
                String inputPattern;
                
                synchronized (mustLock) {
                    inputPattern = mustLock.pattern;
                    mustLock.pattern = null;
                }
                
                if (inputPattern != null) {
                    logger.v("run pattern", inputPattern);

                    Array<Cmd> cmds = new Array<>();
                    
                    // Tokens are split on single spaces, so a double space yields an empty token
                    // that also fails. One bad token clears the list, and the whole pattern is
                    // dropped rather than partly played.
                    for (String inputPatternInstruction : inputPattern.split(" ")) {
                        Cmd cmd = Cmd.create(inputPatternInstruction);
                        if (cmd != null) {
                            logger.v("run cmd created", cmd);
                            cmds.add(cmd);
                        } else {
                            logger.e("run invalid cmd", inputPatternInstruction);
                            cmds.clear();
                            break;
                        }
                    }
                    
                    if (cmds.isEmpty()) {
                        logger.e("run no valid led cmds, restart loop");
                        continue;
                    }
                    
                    final int cmdCount = cmds.size();
                    logger.v("run", cmdCount, "led cmds");
                    
                    // Counts repeats done so far. Example 'L1#FF0000 S#500 L1#0 S#500 REPEAT#2':
                    // at REPEAT, 0<2 and then 1<2 each restart at the first step, and 2<2 ends the
                    // run, so the steps play three times in all.
                    int repeatLimit = 0;
                    
                    Array<Cmd> postCmds = new Array<>();
                    
                    for (int i = 0; i < cmdCount; i++) {
                        Cmd cmd = cmds.get(i);
                        
                        if (cmd.isLed()) {
                            logger.v("run adding led", cmd);
                            postCmds.add(cmd);
                            
                        } else if (cmd.isBuzz()) {
                            logger.v("run adding buzz", cmd);
                            postCmds.add(cmd);
                            
                        } else if (cmd.isSleep()) {
                            // Flushes the LEDs and buzzes gathered since the last sleep so they
                            // show before this pause; a new array starts the next batch.
                            post(postCmds);
                            
                            postCmds = new Array<>();
                            
                            try {
                                logger.v("run sleeping for", cmd.number, "ms");
                                Thread.sleep(cmd.number);
                                logger.v("run waking from sleep");
                                
                            } catch (InterruptedException e) {
                                logger.v("run woken unexpectededly from sleep");
                                // An interrupt during a sleep step abandons the rest of this
                                // pattern. The interrupt is restored so the idle sleep ends at
                                // once and the new pattern is read.
                                Thread.currentThread().interrupt();
                                break;
                            }
                            
                            // cancel is checked here and after the idle sleep, so stop() during a
                            // sleep step ends run() without posting the rest of the pattern.
                            if (cancel.get()) {
                                return;
                            }
                            
                            
                        } else if (cmd.isRepeat()) {
                            logger.v("run repeat detected", repeatLimit);
                            
                            if (repeatLimit < cmd.number) {
                                logger.v("run repeat allowed");
                                // Set to -1 because the loop's i++ brings it back to the first
                                // step.
                                i = -1; // repeat
                                repeatLimit++;
                            } else {
                                logger.v("run repeats reached, done");
                            }
                        }
                    }
                    
                    // Posts the steps after the last sleep. After a break this is the fresh empty
                    // batch, so nothing more from the abandoned pattern is shown.
                    post(postCmds);
                }
            }
        }
    }

    private void post(@NonNull Array<Cmd> postCmds) {
        final Array<Cmd> postCmds2 = new Array<>(postCmds);
        
        logger.v("post", postCmds2.size(), "cmds");
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Cmd postCmd : postCmds2) {
                    if (postCmd.isLed()) {
                        setLed(postCmd.id, postCmd.number);
                        
                    } else if (postCmd.isBuzz()) {
                        setBuzz(postCmd.number);
                        
                    } else {
                        // run() adds only LED and buzz steps to a batch, so reaching this branch
                        // means that rule was broken, and it throws on the main thread.
                        throw new AssertionError();
                    }
                }
            }
        });
    }
    
    // Only called from the UI thread
    protected abstract void setLed(@NonNull String id, int rgb);

    /**
     * Receives the number of a B step as written in the pattern; like setLed, it is called from
     * the Runnable on the main looper.
     */
    protected abstract void setBuzz(int rate);
    
}
