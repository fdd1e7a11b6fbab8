/*
 * Turns button broadcast intents into onButtonEvent(position, action) calls for subclasses to
 * handle. Actions of the form prefix.position.action are split by PATTERN and looked up in the two
 * enums' key maps. Four DI2 actions are mapped to fixed positions with a DOWN action. When built
 * with pollContinue, each position also gets a poller that keeps reporting LONG_PRESS_CONTINUE
 * after a long press until another action for that button arrives or stop is called. The pollers
 * map is shared between onReceive and stop under the ML lock.
 */
package com.ralrevio.boltcommon.sys;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BButtonListener extends GlobalIntentListener {
    
    private static final Logger L = new Logger("BButtonListener");
    
    
    /**
     * Reports a LONG_PRESS_CONTINUE event for one button on each poll. The constructor creates one
     * instance per position, and onReceive starts or stops it.
     */
    private class LongPressContinuePoller extends Poller {
        
        @NonNull
        final BButtonPosition pos;
        
        LongPressContinuePoller(@NonNull BButtonPosition pos) {
            super(200, pos.name());
            this.pos = pos;
        }
        
        @Override
        protected final void onPoll() {
            onButtonEvent(pos, BButtonAction.LONG_PRESS_CONTINUE);
        }
    }
    
    public enum BButtonAction {
        DOWN("down"),
        LONG_PRESS("long_pressed"),
        PRESS("pressed"),
        UP("up"),
        
        LONG_PRESS_CONTINUE("long_pressed_continue");
        
        @NonNull
        private static Map<String, BButtonAction> KEY_LOOKUP = new HashMap<>();
        
        @NonNull
        private final String key;
        
        BButtonAction(@NonNull String key) {
            this.key = key;
        }
        
        @NonNull
        public String getKey() {
            return key;
        }
        
        public boolean isDown() {
            return (this == DOWN);
        }
        
        public boolean isLong() {
            return (this == LONG_PRESS);
        }
        
        public boolean isPress() {
            return (this == PRESS);
        }
        
        public boolean isUp() {
            return (this == UP);
        }
        
        static {
            for (BButtonAction BAction : BButtonAction.values()) {
                if (KEY_LOOKUP.put(BAction.getKey(), BAction) != null) {
                    throw new AssertionError("Non unique key");
                }
            }
        }
    }
    
    public enum BButtonPosition {
        CENTER("center_button"),
        DOWN("down_button"),
        LEFT("left_button"),
        POWER("power_button"),
        RIGHT("right_button"),
        UP("up_button");
        
        @NonNull
        private static BButtonPosition[] VALUES = BButtonPosition.values();
        
        @NonNull
        private static Map<String, BButtonPosition> KEY_LOOKUP = new HashMap<>();
        
        @NonNull
        private final String key;
        
        BButtonPosition(@NonNull String key) {
            this.key = key;
        }
        
        @NonNull
        public String getKey() {
            return key;
        }
        
        public boolean isCenter() {
            return (this == CENTER);
        }
        
        public boolean isDown() {
            return (this == DOWN);
        }
        
        public boolean isLeft() {
            return (this == LEFT);
        }
        
        public boolean isPower() {
            return (this == POWER);
        }
        
        public boolean isRight() {
            return (this == RIGHT);
        }
        
        public boolean isUp() {
            return (this == UP);
        }
        
        static {
            for (BButtonPosition pos : BButtonPosition.VALUES) {
                if (KEY_LOOKUP.put(pos.getKey(), pos) != null) {
                    throw new AssertionError("Non unique key");
                }
            }
        }
    }
    
    private static final String DI2_LEFT = "com.ralrevio.StdShimanoButtonProcessor.LEFT";
    private static final String DI2_LEFT_LONG = "com.ralrevio.StdShimanoButtonProcessor.LEFT_LONG";
    private static final String DI2_RIGHT = "com.ralrevio.StdShimanoButtonProcessor.RIGHT";
    private static final String DI2_RIGHT_LONG = "com.ralrevio.StdShimanoButtonProcessor.RIGHT_LONG";
    
    @NonNull
    private static final Pattern PATTERN = Pattern.compile("com\\.ralrevio\\.bolt\\.buttons\\.(.*?)\\.(.*)");
    
    /**
     * Variables guarded by ML 
     */
    private static class MustLock {
        @NonNull 
        final Map<BButtonPosition, LongPressContinuePoller> longPressContinuePollers = new EnumMap<>(BButtonPosition.class);
    }
    
    @NonNull
    private final MustLock ML = new MustLock();
    
    /**
     * @param pollContinue - if true will notify {@link #onButtonEvent(BButtonPosition, BButtonAction)} with 
     * {@link BButtonAction#LONG_PRESS_CONTINUE}
     */
    public BButtonListener(boolean pollContinue) {
        // Without pollContinue the map stays empty, and onReceive uses that emptiness to skip all
        // poller handling.
        if (pollContinue) {
            for (BButtonPosition pos : BButtonPosition.VALUES)
                ML.longPressContinuePollers.put(pos, new LongPressContinuePoller(pos));
        }
    }

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        final Matcher matcher = PATTERN.matcher(action);
        
        if (matcher.find()) {
            final String posKey = matcher.group(1);
            final String buttonActionKey = matcher.group(2);
            
            final BButtonPosition pos = BButtonPosition.KEY_LOOKUP.get(posKey);
            if (pos == null) {
                L.e("onReceive unrecognized BButtonPosition", posKey);
                return;
            }
            
            final BButtonAction buttonAction = BButtonAction.KEY_LOOKUP.get(buttonActionKey);
            if (buttonAction == null) {
                L.e("onReceive unrecognized BButtonAction", buttonActionKey);
                return;
            }
            
            synchronized (ML) {
                // When the map is non-empty it holds every position, so get(pos) always returns a
                // poller here. A LONG_PRESS restarts that button's poller. Any other action for
                // the same button stops it, including DOWN, PRESS, UP or a received
                // long_pressed_continue, so the repeats end when another event arrives.
                if (!ML.longPressContinuePollers.isEmpty()) {
                    final LongPressContinuePoller poller = ML.longPressContinuePollers.get(pos);

                    if (buttonAction.isLong()) {
                        poller.restart();
                    } else {
                        poller.stop();
                    }
                }
            }
            // The event is reported after the poller state is updated and outside the lock, so the
            // subclass callback runs without holding ML.
            onButtonEvent(pos, buttonAction);
            
        } else if (action.equals(DI2_LEFT)) {
            // The four DI2 actions map to fixed positions, with LEFT_LONG going to UP and
            // RIGHT_LONG going to DOWN. Each one yields only a DOWN action and makes no poller
            // changes.
            onButtonEvent(BButtonPosition.LEFT, BButtonAction.DOWN);
        } else if (action.equals(DI2_LEFT_LONG)) {
            onButtonEvent(BButtonPosition.UP, BButtonAction.DOWN);            
        } else if (action.equals(DI2_RIGHT)) {
            onButtonEvent(BButtonPosition.RIGHT, BButtonAction.DOWN);            
        } else if (action.equals(DI2_RIGHT_LONG)) {
            onButtonEvent(BButtonPosition.DOWN, BButtonAction.DOWN);            
        } else {
            L.e("onReceive error parsing", action);
        }
    }
    
    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        // Registers every position and action combination, 6 positions times 5 actions, using the
        // same prefix and dot layout that PATTERN parses, plus the four DI2 actions.
        for (BButtonPosition pos : BButtonPosition.KEY_LOOKUP.values()) {
            for (BButtonAction BAction : BButtonAction.KEY_LOOKUP.values()) {
                filter.addAction("com.ralrevio.bolt.buttons." + pos.getKey() + "." + BAction.getKey());
            }
        }
        filter.addAction(DI2_LEFT);
        filter.addAction(DI2_LEFT_LONG);
        filter.addAction(DI2_RIGHT);
        filter.addAction(DI2_RIGHT_LONG);
    }

    @Override
    public void start(@NonNull Context context) {
        L.i("start");
        super.start(context);
    }

    @Override
    public void stop() {
        L.i("stop");
        synchronized (ML) {
            // Stops all pollers before unregistering. They stay in the map, so after a later start
            // a long press can restart them.
            for (LongPressContinuePoller poller : ML.longPressContinuePollers.values()) {
                poller.stop();
            }
        }
        super.stop();
    }
    
    /**
     * Called for every recognized event, both by onReceive and by the pollers; the default does
     * nothing.
     */
    protected void onButtonEvent(@NonNull BButtonPosition position, @NonNull BButtonAction action) {
    }
}
