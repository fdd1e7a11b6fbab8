/*
 * A test menu page whose items fire notification-manager calls or send LED and buzzer broadcasts.
 * Each row is a SelectItem that runs its onSelect only when the footer SELECT action reaches it.
 * IntentItem rows broadcast a bare action string. The two DISCO rows build a long LED pattern
 * string from shuffled lamp names and random ARGB hex colours, then broadcast it under the
 * "pattern" extra.
 */
package com.ralrevio.bolt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class BNotifTestFragment extends BMenuFragment {

    private final static Logger L = new Logger("BNotifTestFragment");

    @Override
    public @NonNull BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.NOTIF_TEST, 0);
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }

    /**
     * Builds an 8-digit hex ARGB string with alpha fixed at 255, so it always starts with "ff".
     * For example, r=18, g=0, b=200 gives "ff1200c8".
     */
    @NonNull
    private static String randomColor() {
        Random rnd = new Random();
        int a = (255);
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);
        return String.format("%02x%02x%02x%02x", a, r, g, b);
    }

    /**
     * Each channel is either 0 or 255, so only eight colours are possible. For example, r=255,
     * g=0, b=255 gives "ffff00ff".
     */
    @NonNull
    private static String randomSolidColor() {
        Random rnd = new Random();
        int a = (255);
        int r = rnd.nextInt(2) * 255;
        int g = rnd.nextInt(2) * 255;
        int b = rnd.nextInt(2) * 255;
        return String.format("%02x%02x%02x%02x", a, r, g, b);
    }

    /**
     * Emits all 12 lamp names exactly once, in random order, each as "name#colour " with a
     * trailing space. It then appends "S#500 ". A result looks like "T3#ff00ff00 L0#ffffff00 …
     * S#500 ".
     */
    @NonNull
    private static String randomLedPattern(boolean solid) {
        String[] lamps = {
                "L0", "L1", "L2", "L3", "L4", "L5",
                "T0", "T1", "T2", "T3", "T4", "T5"
        };
        // Arrays.asList is backed by the array, so the shuffle reorders the lamps in place before
        // the loop walks them.
        List<String> lampList = Arrays.asList(lamps);
        Collections.shuffle(lampList);
        StringBuilder discoPattern = new StringBuilder();
        for (String lamp : lampList) {
            if (solid) {
                discoPattern.append(lamp)
                        .append("#")
                        .append(randomSolidColor())
                        .append(" ");
            } else {
                discoPattern.append(lamp)
                        .append("#")
                        .append(randomColor())
                        .append(" ");
            }
        }
        // Appended once, after all 12 lamp entries, so it closes each segment.
        discoPattern.append("S#500 ");
        return discoPattern.toString();
    }

    @NonNull
    private static String randomLedPattern() {
        return randomLedPattern(false);
    }

    @NonNull
    private static String randomSolidPattern() {
        return randomLedPattern(true);
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context ctx) {
        return new Adapter(ctx);
    }

    private class Adapter extends BMenuAdapter {

        public Adapter(Context ctx) {
            super(ctx);
        }

        @Override
        protected void recreateItems() {
            add(new BMenuItemHeader("Notifications"));
            add(new SelectItem("On Route", "") {
                @Override
                void onSelect() {
                    BNotifManager.get().notifyNavOnRoute();
                }
            });
            add(new SelectItem("Off Route", "") {
                @Override
                void onSelect() {
                    BNotifManager.get().notifyNavOffRoute();
                }
            });
            add(new SelectItem("Finish Route", "") {
                @Override
                void onSelect() {
                    BNotifManager.get().notifyNavFinishRoute();
                }
            });
            add(new SelectItem("Incoming Call", "") {
                @Override
                void onSelect() {
                    BNotifManager.get().notifyCallIncoming(0L, "Captian America!");
                }
            });

            add(new BMenuItemHeader("LEDs"));
            add(new SelectItem("DISCO!", "") {
                @Override
                void onSelect() {
                    // Joins 20 independently shuffled segments that use only the eight full-on or
                    // full-off colours, then appends "REPEAT#0" once at the very end.
                    String pattern = "";

                    for (int i = 0; i < 20; i++) {
                        pattern += randomSolidPattern();

                    }

                    pattern += "REPEAT#0";
                    pattern = pattern.replace("  ", " "); // unnecessary

                    // The receiver gets the whole concatenated string in the "pattern" extra of a
                    // LED_PATTERN broadcast.
                    Intent intent = new Intent(LED_PATTERN);
                    intent.putExtra("pattern", pattern);
                    BNotifTestFragment.this.getActivity().sendBroadcast(intent);
                }
            });
            add(new SelectItem("DISCO 2!", "") {
                @Override
                void onSelect() {
                    // Same as DISCO, but each lamp gets a colour from the full 0–255 range per
                    // channel.
                    String pattern = "";

                    for (int i = 0; i < 20; i++) {
                        pattern += randomLedPattern();

                    }

                    pattern += "REPEAT#0";
                    pattern = pattern.replace("  ", " "); // unnecessary

                    Intent intent = new Intent(LED_PATTERN);
                    intent.putExtra("pattern", pattern);
                    BNotifTestFragment.this.getActivity().sendBroadcast(intent);
                }
            });
            // These rows send only an action with no extras, so the receivers need nothing beyond
            // the action name.
            add(new IntentItem("Clr All", LED_CLRALL));

            add(new BMenuItemHeader("Buzzer"));
            add(new IntentItem("Mario", BUZZ_MARIO));
            add(new IntentItem("Stop", BUZZ_SHH));

        }

    }

    /**
     * Broadcasts the fixed action given at construction each time SELECT is pressed on this row.
     */
    private class IntentItem extends SelectItem {
        final String action;

        IntentItem(String label, String action) {
            super(label, "");
            this.action = action;
        }

        @Override
        void onSelect() {
            Intent intent = new Intent(action);
            BNotifTestFragment.this.getActivity().sendBroadcast(intent);
        }

    }

    /**
     * Shows the select footer and turns the footer SELECT action into a call to onSelect.
     */
    private abstract class SelectItem extends BMenuItemLR {

        SelectItem(String label, String subLabel) {
            super(label, subLabel);
        }

        @Override
        protected @NonNull
        BFooterView.FooterInfo getFooterInfo() {
            return FI_SELECT;
        }

        /**
         * Returns true only for SELECT. Any other footer action returns false and is not consumed
         * here.
         */
        @Override
        protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
            if (footerAction == BFooterView.FooterAction.SELECT) {
                onSelect();
                return true;
            }
            return false;
        }

        abstract void onSelect();

    }

    /**
     * Broadcast action names used by the LED and buzzer rows; LED_PATTERN additionally carries the
     * "pattern" extra.
     */
    private static final String BUZZ_MARIO = "com.ralrevio.bolt.service.BBuzzerManager.MARIO";
    protected static final String BUZZ_SHH = "com.ralrevio.bolt.service.BBuzzerManager.SHH";
    private static final String LED_CLRALL = "com.ralrevio.bolt.service.BLedManager.CLRALL";
    private static final String LED_PATTERN = "com.ralrevio.bolt.service.BLedManager.PATTERN";

}
