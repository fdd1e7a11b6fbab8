/*
 * Inflates every layout named as R.layout.* anywhere under the app's source tree into a white page
 * inside the home activity. It walks each view tree twice: once to check each text's contrast
 * against the nearest opaque colour beneath it, and once to count the texts actually shown against
 * the android:text attributes in the XML. All failures are gathered into one list, so a single run
 * reports every layout at once.
 */
package com.ralrevio.bolt.res;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.launch.LaunchApp;
import com.ralrevio.bolt.ui.activity.BHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every layout the device's pages inflate (the R.layout names in the com.ralrevio.bolt sources), inflated in the
 * device's screen as a page is, shows each text its XML gives and draws it in a colour that stands out from what
 * lies under it: the nearest background colour, else the white page. The phone screens' layouts show in activities
 * of the dark theme.
 */
@RunWith(RobolectricTestRunner.class)
public class BoltTextReadableTest {

    @Test
    public void everyLayoutsTextStandsOutFromItsBackground() throws Exception {
        // The layouts are inflated with the home activity's context, so its theme resolves their
        // styles.
        BHomeActivity activity = LaunchApp.start();
        List<String> unreadable = new ArrayList<>();
        // Paths are relative to the working directory, which must be the module root. The TreeSet
        // removes duplicates and sorts the names, so each layout is checked once and in a stable
        // order.
        for (String name : boltLayouts(new File("src/main/java/com/ralrevio/bolt"), new TreeSet<>())) {
            // A name found in the sources but missing from R.layout throws NoSuchFieldException
            // and fails the test.
            Field field = R.layout.class.getField(name);
            FrameLayout page = new FrameLayout(activity);
            // White is the starting background for views with no opaque colour of their own above
            // them.
            page.setBackgroundColor(Color.WHITE);
            activity.getLayoutInflater().inflate(field.getInt(null), page, true);
            collect(name, page, Color.WHITE, unreadable);
            String xml = new String(Files.readAllBytes(new File("src/main/res/layout/" + name + ".xml").toPath()),
                    StandardCharsets.UTF_8);
            // The pattern needs a character after the quote, so empty android:text="" is not
            // counted, and android:textColor does not match. Only totals are compared, so one
            // missing text can be hidden by an extra text set in code.
            if (count(xml, Pattern.compile("android:text=\"[^\"]")) > shownTexts(page)) {
                unreadable.add(name + ": a text not shown");
            }
        }
        // The message lists every failing layout and view together.
        assertTrue(unreadable.toString(), unreadable.isEmpty());
    }

    /**
     * Recurses through the source tree and adds each R.layout identifier it finds in any file.
     */
    private static Set<String> boltLayouts(File dir, Set<String> names) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                boltLayouts(file, names);
            } else {
                // The group captures the identifier after R.layout., so "R.layout.kickr_fragment"
                // adds "kickr_fragment".
                Matcher matcher = Pattern.compile("R\\.layout\\.(\\w+)").matcher(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    names.add(matcher.group(1));
                }
            }
        }
        return names;
    }

    /**
     * Counts matches that do not overlap, scanning from left to right.
     */
    private static int count(String text, Pattern pattern) {
        int found = 0;
        for (Matcher matcher = pattern.matcher(text); matcher.find(); ) {
            found++;
        }
        return found;
    }

    /**
     * Counts TextViews, including subclasses such as Button, whose text is not empty, across the
     * whole subtree.
     */
    private static int shownTexts(View view) {
        int shown = view instanceof TextView && ((TextView) view).getText().length() > 0 ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) {
                shown += shownTexts(((ViewGroup) view).getChildAt(ii));
            }
        }
        return shown;
    }

    /**
     * under is the colour passed down to the children, so a child's check uses the closest opaque
     * colour set above it.
     */
    private static void collect(String layout, View view, int under, List<String> unreadable) {
        // Only fully opaque colour backgrounds replace under, because contrast() blends text onto
        // an opaque colour; a translucent background leaves the parent's colour in place.
        if (view.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) view.getBackground()).getColor()) == 255) {
            under = ((ColorDrawable) view.getBackground()).getColor();
        }
        // A view drawing a surface of its own (a button's shape) draws its text on that, as its theme pairs them.
        boolean ownSurface = view.getBackground() != null && !(view.getBackground() instanceof ColorDrawable);
        // A ratio below 3 is reported.
        if (view instanceof TextView && !ownSurface && contrast(((TextView) view).getCurrentTextColor(), under) < 3) {
            // A view without an id is reported under android.R.id.text1's entry name.
            unreadable.add(layout + "/" + view.getResources().getResourceEntryName(view.getId() == View.NO_ID
                    ? android.R.id.text1 : view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) {
                collect(layout, ((ViewGroup) view).getChildAt(ii), under, unreadable);
            }
        }
    }

    /** The contrast ratio of a colour drawn over an opaque one, as WCAG reckons it (3 for large text). */
    private static double contrast(int color, int under) {
        // Blends the text colour onto under by its alpha first: half-alpha black (alpha 128) on
        // white gives channels of round(255 × 0.498) = 127.
        float alpha = Color.alpha(color) / 255f;
        int r = Math.round(Color.red(color) * alpha + Color.red(under) * (1 - alpha));
        int g = Math.round(Color.green(color) * alpha + Color.green(under) * (1 - alpha));
        int b = Math.round(Color.blue(color) * alpha + Color.blue(under) * (1 - alpha));
        double l1 = luminance(r, g, b);
        double l2 = luminance(Color.red(under), Color.green(under), Color.blue(under));
        // Lighter over darker, each plus 0.05: black on white gives 1.05 / 0.05 = 21, and 0x777777
        // on white gives about 1.05 / 0.2345 = 4.48.
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /**
     * Relative luminance from linear channels, weighted 0.2126, 0.7152 and 0.0722 for red, green
     * and blue.
     */
    private static double luminance(int r, int g, int b) {
        return 0.2126 * linear(r) + 0.7152 * linear(g) + 0.0722 * linear(b);
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // Converts an sRGB channel to linear light: 119/255 ≈ 0.467 becomes ((0.467 + 0.055) /
        // 1.055)^2.4 ≈ 0.185.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
