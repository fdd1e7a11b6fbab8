/*
 * Drives the device LEDs by broadcasting text patterns as intents, with one action per channel
 * (all, left, top) and one for power-down. Every command goes through sendLedCmd, which remembers
 * the last command per channel under one lock and drops exact repeats, so pollers can resend the
 * same pattern cheaply. A test receiver registered in onStart lets other components fire chase,
 * clear, raw pattern, zone and power-down actions, or turn on a monitor mode in which onPoll
 * rebuilds the left channel from BBtleManager and BWifiManager state. Patterns are space-separated
 * tokens of an LED key, '#', and either 0 or eight hex digits, with S# step durations and an
 * optional REPEAT suffix added by createPattern.
 */
package com.ralrevio.bolt.service.notif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class BLedManager extends StdManager {

    /**
     * Prebuilt clear commands. createPattern also splices their normalised pattern text into chase
     * patterns, so the LEFT and TOP sets here decide which LEDs a chase starts from dark.
     */
    private static final BLedCmd CLR_ALL_CMD = new BLedCmd(BLedChannel.ALL, "L0#0 L1#0 L2#0 L3#0 L4#0 L5#0 L6#0 T0#0 T1#0 T2#0 T3#0 T4#0");
    private static final BLedCmd CLR_LEFT_CMD = new BLedCmd(BLedChannel.LEFT, "L0#0 L1#0 L2#0 L3#0 L4#0 L5#0 L6#0");
    private static final BLedCmd CLR_TOP_CMD = new BLedCmd(BLedChannel.TOP, "T0#0 T1#0 T2#0 T3#0 T4#0");

    /**
     * Holds the last command sent on each channel. It is read and written only inside synchronized
     * (mLock), which makes the check, send and record steps in sendLedCmd one unit across threads.
     */
    private static class MustLock {
        BLedCmd lastAll;
        BLedCmd lastLeft;
        BLedCmd lastTop;
    }

    private static final @NonNull Logger LOG = new Logger("BLedManager");

    @SuppressLint("StaticFieldLeak")
    private static BLedManager sInstance;

    /**
     * Set only by the HWMONITOR test action. Every test action clears it first, including
     * HWMONITOR before it sets it again.
     */
    private boolean mHwMonitor = false;

    public BLedManager(@NonNull Context context) {
        super(context);
    }

    private final @NonNull MustLock mLock = new MustLock();

    /**
     * When monitor mode is on, the left-channel pattern is rebuilt on every poll, and sendLedCmd
     * drops it unless the hardware state changed the text.
     */
    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        if (mHwMonitor)
            updateLedsWithHwState();
    }

    /**
     * The receiver must be registered before it can see test actions. The clear is broadcast
     * unless the last ALL command recorded is already this same clear, which never holds on the
     * first start because lastAll starts null.
     */
    @Override
    protected void onStart() {
        LOG.i("onStart");

        mTestReceiver.start(getContext());

        sendClearAll();
    }

    @Override
    protected void onStop() {
        LOG.i("onStop");

        mTestReceiver.stop();
    }

    public void testModeOff() {
        LOG.i("testModeOff");
        sendClearAll();
    }

    /**
     * Repeated calls that yield an equal command are dropped by sendLedCmd.
     */
    public void testModeOn(int color) {
        LOG.i("testModeOn", color);
        sendLedCmd(BLedPatternFactory.ALL(color));
    }

    void sendClearAll() {
        sendLedCmd(CLR_ALL_CMD);
    }

    void sendClearLeft() {
        sendLedCmd(CLR_LEFT_CMD);
    }

    void sendClearTop() {
        sendLedCmd(CLR_TOP_CMD);
    }

    /**
     * An ALL command overwrites both halves, so it forgets lastLeft and lastTop, and a LEFT or TOP
     * command forgets lastAll. The next command on the other channel is therefore always
     * broadcast, even if it matches one sent earlier. For example, LEFT p, ALL q, LEFT p sends all
     * three, while LEFT p, LEFT p sends once. A channel value outside the three cases matches no
     * branch and is ignored.
     */
    void sendLedCmd(@NonNull BLedCmd cmd) {
        // Skip the cmd if it was the last cmd sent to that specific channel.

        synchronized (mLock) {
            switch (cmd.channel) {

            case BLedChannel.ALL:
                if (!cmd.equals(mLock.lastAll)) {
                    LOG.d("sendLedCmd sending ALL", cmd);
                    // Receivers get the normalised text in the pattern extra. The record is
                    // updated only after sendBroadcast returns.
                    Intent intentAll = new Intent("com.ralrevio.bolt.led.set_all_led_pattern");
                    intentAll.putExtra("pattern", cmd.getPattern());
                    getContext().sendBroadcast(intentAll);
                    mLock.lastAll = cmd;
                    mLock.lastLeft = mLock.lastTop = null;
                } else {
                    LOG.v("sendLedCmd skipping ALL", cmd);
                }
                break;

            case BLedChannel.LEFT:
                if (!cmd.equals(mLock.lastLeft)) {
                    LOG.d("sendLedCmd sending LEFT", cmd);
                    Intent intentLeft = new Intent("com.ralrevio.bolt.led.set_left_led_pattern");
                    intentLeft.putExtra("pattern", cmd.getPattern());
                    getContext().sendBroadcast(intentLeft);
                    mLock.lastLeft = cmd;
                    mLock.lastAll = null;
                } else {
                    LOG.v("sendLedCmd skipping LEFT", cmd);
                }
                break;

            case BLedChannel.TOP:
                if (!cmd.equals(mLock.lastTop)) {
                    LOG.d("sendLedCmd sending TOP", cmd);
                    Intent intentTop = new Intent("com.ralrevio.bolt.led.set_top_led_pattern");
                    intentTop.putExtra("pattern", cmd.getPattern());
                    getContext().sendBroadcast(intentTop);
                    mLock.lastTop = cmd;
                    mLock.lastAll = null;
                } else {
                    LOG.v("sendLedCmd skipping TOP", cmd);
                }
                break;
            }
        }
    }

    /**
     * Bypasses sendLedCmd, so it is never deduplicated and leaves the per-channel records
     * untouched. A later command equal to the last one recorded is still skipped.
     */
    private void sendPwrDown() {
        LOG.v("sendPwrDwn");
        Intent intent = new Intent("com.ralrevio.bolt.led.power_down");
        getContext().sendBroadcast(intent);
    }

    /**
     * Builds one LEFT command from three LEDs. L0 follows the connected state and then the enabled
     * state, L1 follows advertising, and L6 takes the first true Wi-Fi test in the order
     * connected, scanning, enabled, user allowed. Each token carries a trailing space that trim
     * removes. For example, connected, not advertising, and Wi-Fi off without user permission
     * gives "L0#1100FF00 L1#0 L6#0".
     */
    private void updateLedsWithHwState() {
        StringBuilder sb = new StringBuilder();

        BBtleManager bBtleManager = BBtleManager.get();
        if (bBtleManager.isConnected()) {
            sb.append("L0#1100FF00 ");
        } else if (bBtleManager.isEnabled()) {
            sb.append("L0#11FF0000 ");
        } else {
            sb.append("L0#0 ");
        }

        if (bBtleManager.isAdvertising()) {
            sb.append("L1#110FFF00 ");
        } else {
            sb.append("L1#0 ");
        }

        BWifiManager bWifiManager = BWifiManager.get();
        if (bWifiManager.isConnected()) {
            sb.append("L6#1100FF00 "); // Green - connected
        } else if (bWifiManager.isScanning()) {
            sb.append("L6#11FFFF00 "); // Yellow - scanning
        } else if (bWifiManager.isWifiEnabled("updateLedsWithHwState")) {
            sb.append("L6#11FF0000 "); // Red - enabled
        } else if (bWifiManager.isUserAllowed()) {
            sb.append("L6#110000FF "); // Blue - user allowed
        } else {
            sb.append("L6#0 "); // Off
        }

        final String cmd = sb.toString().trim();

        sendLedCmd(new BLedCmd(BLedChannel.LEFT, cmd));
    }
    
    /**
     * Handles the test actions. All of them share PREFIX, and only the ones added in
     * populateFilter reach onReceive.
     */
    private final @NonNull GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        static final String PREFIX = "com.ralrevio.bolt.service.BLedManager.";

        static final String CHASER = PREFIX + "CHASER";
        static final String CHASEG = PREFIX + "CHASEG";
        static final String CHASEB = PREFIX + "CHASEB";
        static final String PWRDWN = PREFIX + "PWRDWN";
        static final String CLRALL = PREFIX + "CLRALL";
        static final String HWMONITOR = PREFIX + "HWMONITOR";
        static final String PATTERN = PREFIX + "PATTERN";
        static final String ZONE = PREFIX + "ZONE";

        @Override
        protected void populateFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(CHASER);
            intentFilter.addAction(CHASEG);
            intentFilter.addAction(CHASEB);
            intentFilter.addAction(HWMONITOR);
            intentFilter.addAction(PWRDWN);
            intentFilter.addAction(CLRALL);
            intentFilter.addAction(PATTERN);
            intentFilter.addAction(ZONE);
        }

        // Every action first turns monitor mode off, so any test command also stops onPoll from
        // overwriting the left channel. Only HWMONITOR turns it back on.
        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            LOG.w("onReceive", action);
            mHwMonitor = false;

            switch (action) {
            case CHASER:
                // Chases every LED in ALL_TYPES at 500 ms per step, repeating forever (repeat 0),
                // after clearing top and left.
                sendLedCmd(new BLedCmd(BLedChannel.ALL, createChasePattern(500, 0, true, true, Color.RED, BLedType.ALL_TYPES)));
                break;
            case CHASEG:
                sendLedCmd(new BLedCmd(BLedChannel.ALL, createChasePattern(500, 0, true, true, Color.GREEN, BLedType.ALL_TYPES)));
                break;
            case CHASEB:
                sendLedCmd(new BLedCmd(BLedChannel.ALL, createChasePattern(500, 0, true, true, Color.BLUE, BLedType.ALL_TYPES)));
                break;
            case HWMONITOR:
                mHwMonitor = true;
                break;
            case PWRDWN:
                sendPwrDown();
                break;
            case CLRALL:
                sendClearAll();
                break;
            case PATTERN: {
                // Raw text from the pattern extra is sent on the ALL channel after BLedCmd
                // normalises it.
                String pattern = intent.getStringExtra("pattern");
                if (pattern != null) {
                    sendLedCmd(new BLedCmd(BLedChannel.ALL, pattern));
                } else {
                    LOG.e("onReceive no pattern");
                }
                break;
            }
            case ZONE: {
                try {
                    // Both extras must be decimal strings. A missing extra makes
                    // Integer.parseInt(null) throw NumberFormatException as well, so both cases
                    // are only logged.
                    int zone = Integer.parseInt(intent.getStringExtra("zone"));
                    int zoneCount = Integer.parseInt(intent.getStringExtra("zoneCount"));
                    sendLedCmd(BLedPatternFactory.ZONE(zone, zoneCount));
                } catch (NumberFormatException e) {
                    LOG.e("onReceive invalid zone", e);
                }
                break;
            }
            }
        }
    };

    /**
     * Fetches the manager registered with StdApp on first use. It is synchronized so that
     * concurrent first calls do not race on sInstance.
     */
    public static synchronized @NonNull BLedManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(BLedManager.class);
        }
        return sInstance;
    }

    /**
     * Channel ids are compared in the switch in sendLedCmd. The IntDef only constrains call sites
     * at compile time.
     */
    static class BLedChannel {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ALL, LEFT, TOP })
        public @interface BLedChannelEnum {}
        static final int ALL = 0;
        static final int LEFT = 1;
        static final int TOP = 2;
    }

    public static class BLedType {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ L0, L1, L2, L3, L4, L5, L6,
                 T0, T1, T2, T3, T4, T5, T6 })
        public @interface BLedTypeEnum {}

        /**
         * L0 to L6 and T0 to T6 are consecutive ints 0 to 13, turned into text only through
         * getKey.
         */
        public static final int L0 = 0;
        public static final int L1 = 1;
        public static final int L2 = 2;
        public static final int L3 = 3;
        public static final int L4 = 4;
        public static final int L5 = 5;
        public static final int L6 = 6;

        public static final int T0 = 7;
        public static final int T1 = 8;
        public static final int T2 = 9;
        public static final int T3 = 10;
        public static final int T4 = 11;
        public static final int T5 = 12;
        public static final int T6 = 13;

        // T0 is left out of the chase order
        static final @NonNull @BLedTypeEnum int[] ALL_TYPES = { L0, L1, L2, L3, L4, L5, L6,
                T1, T2, T3, T4, T5, T6
        };

        /**
         * Maps a type id to its two-character key. An id outside 0 to 13 triggers Logger.assert_
         * and then falls back to an empty key.
         */
        public static @NonNull String getKey(@BLedTypeEnum int type) {
            switch (type) {
            case L0:
                return "L0";
            case L1:
                return "L1";
            case L2:
                return "L2";
            case L3:
                return "L3";
            case L4:
                return "L4";
            case L5:
                return "L5";
            case L6:
                return "L6";
            case T0:
                return "T0";
            case T1:
                return "T1";
            case T2:
                return "T2";
            case T3:
                return "T3";
            case T4:
                return "T4";
            case T5:
                return "T5";
            case T6:
                return "T6";
            }

            Logger.assert_(type);
            return "";
        }

        static @NonNull LedMod mod(int color, @BLedTypeEnum int type) {
            return new LedMod(type, color);
        }
    }

    /**
     * Pairs one LED with an ARGB colour. clr turns it off as "key#0", and cmd lights it as the
     * key, '#', and the eight digits from colorToHex.
     */
    private static final class LedMod {

        final @BLedType.BLedTypeEnum int led;
        final int color;

        LedMod(@BLedType.BLedTypeEnum int led, int color) {
            this.led = led;
            this.color = color;
        }

        String clr() {
            return BLedType.getKey(led) + "#0";
        }

        String cmd() {
            return BLedType.getKey(led) + "#" + colorToHex(color);
        }
    }

    /**
     * One chase step. cmd lights every mod and then appends "S#" and the duration. clr emits only
     * the off tokens, with no duration, and is used to darken the previous step.
     */
    private static class TimedLedMod {

        final @NonNull LedMod[] mods;
        final int durationMs;

        TimedLedMod(int durationMs, @NonNull LedMod... mods) {
            this.mods = mods;
            this.durationMs = durationMs;
        }

        String clr() {
            StringBuilder sb = new StringBuilder();
            for (LedMod mod : mods) {
                sb.append(mod.clr());
                sb.append(" ");
            }
            return sb.toString().trim();
        }

        String cmd() {
            StringBuilder sb = new StringBuilder();
            for (LedMod mod : mods) {
                sb.append(mod.cmd());
                sb.append(" ");
            }
            return sb.append("S#").append(durationMs).toString();
        }
    }

    /**
     * Commands compare by channel and normalised pattern, and the skip check in sendLedCmd relies
     * on this.
     */
    static class BLedCmd {

        private final @BLedChannel.BLedChannelEnum int channel;

        private final @NonNull String pattern;

        BLedCmd(@BLedChannel.BLedChannelEnum int channel, final @NonNull String pattern) {
            this.channel = channel;
            // Trimming, collapsing each pair of spaces and upper-casing make the lowercase digits
            // from colorToHex compare equal to the same text typed in upper case. The US locale
            // keeps the case mapping independent of the device language.
            this.pattern = pattern.trim().replaceAll(" {2}", " ").toUpperCase(Locale.US);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Object.equals is identity, so this is a shortcut for the same instance.
            if (super.equals(obj))
                return true;

            if (obj == null || !(obj instanceof BLedCmd))
                return false;

            BLedCmd that = (BLedCmd) obj;

            if (this.channel != that.channel)
                return false;

            if (!this.pattern.equals(that.pattern))
                return false;

            return true;
        }

        @Override
        public String toString() {
            return "BLedCmd [" + channel + " " + pattern + "]";
        }

        @BLedChannel.BLedChannelEnum
        int getChannel() {
            return channel;
        }

        @NonNull
        String getPattern() {
            return pattern;
        }
    }

    /**
     * Gives two lowercase hex digits each for alpha, red, green and blue. For example, Color.BLUE
     * (0xFF0000FF) becomes "ff0000ff".
     */
    private static @NonNull String colorToHex(int color) {
        final int a = Color.alpha(color);
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        return String.format("%02x%02x%02x%02x", a, r, g, b);
    }

    /**
     * Each LED becomes one timed step of stepMs that holds only that LED at color, in the order
     * given.
     */
    private static String createChasePattern(int stepMs,
                                             int repeat,
                                             boolean clrTop,
                                             boolean clrBottom,
                                             int color,
                                             @NonNull @BLedType.BLedTypeEnum int...leds) {
        Array<TimedLedMod> mods = new Array<>();

        for (int led : leds) {
            TimedLedMod mod = new TimedLedMod(stepMs, BLedType.mod(color, led));
            mods.add(mod);
        }

        return createPattern(mods, repeat, clrTop, clrBottom);
    }

    /**
     * The output is the optional clears, then each step preceded by the off tokens of the step
     * before it. For example, createChasePattern(500, 0, true, true, Color.RED, L0, L1) gives the
     * top and left clear patterns followed by "L0#ffff0000 S#500 L0#0 L1#ffff0000 S#500 REPEAT".
     * The last step's LED is not cleared before the suffix.
     */
    private static String createPattern(@NonNull Array<TimedLedMod> mods,
                                        int repeat,
                                        boolean clrTop,
                                        boolean clrBottom) {
        StringBuilder sb = new StringBuilder();

        if (clrTop) {
            sb.append(CLR_TOP_CMD.pattern).append(" ");
        }

        if (clrBottom) {
            sb.append(CLR_LEFT_CMD.pattern).append(" ");
        }

        TimedLedMod lastmod = null;

        for (TimedLedMod mod : mods) {
            if (lastmod != null) {
                sb.append(lastmod.clr()).append(" ");
            }
            sb.append(mod.cmd()).append(" ");
            lastmod = mod;
        }

        // Repeat 0 appends REPEAT, values above 2 append REPEAT# with the count, and 1 or 2 add no
        // suffix.
        if (repeat == 0) {
            sb.append("REPEAT");
        } else if (repeat > 2) {
            sb.append("REPEAT#").append(repeat);
        }

        return sb.toString().trim();
    }
}
