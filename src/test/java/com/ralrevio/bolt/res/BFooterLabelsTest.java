/*
 * Checks that the footer's left, center and right labels never overlap horizontally on thirteen
 * pages in a row, and that two digit setters draw "100" without touching their edges. For each
 * page it draws the footer once blank and once per label alone, then finds which columns each
 * label changed. It puts the page's own footer back before pressing RIGHT for the next page. The
 * digit setters are inflated off-screen but sized to the real content slot, so their layout
 * matches the device.
 */
package com.ralrevio.bolt.res;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.launch.LaunchApp;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.bolt.ui.view.BValueSetterUpDn;
import com.ralrevio.bolt.ui.view.BValueSetterUpDnMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Through the first-run pages to the workout page, as the RIGHT button takes a new rider, the footer's labels on each
 * page stand apart: each drawn alone covers columns the others don't reach. The plan-scale and KICKR ERG digit
 * setters, laid out in the page slot, draw "100" clear of their edges.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BFooterLabelsTest {

    @Test
    public void footerLabelsStandApartAndDigitSettersFit() {
        // The same footer view is redrawn for every label below, so its state is overwritten on
        // each draw.
        BHomeActivity activity = LaunchApp.start();
        BFooterView footer = activity.findViewById(R.id.ha_footer);
        // Pages 0 to 12 inclusive give thirteen pages, with a RIGHT press after each one.
        for (int page = 0; page <= 12; page++) {
            FooterInfo info = footer.getFooterInfo();
            // The baseline holds only what the footer draws with no labels, so extent() sees just
            // the label's own pixels.
            Bitmap blank = draw(footer, new FooterInfo(FooterAction.NONE, FooterAction.NONE, FooterAction.NONE, false));
            int[] left = extent(blank, draw(footer, new FooterInfo(info.getLeft(), FooterAction.NONE, FooterAction.NONE, false)));
            int[] center = extent(blank, draw(footer, new FooterInfo(FooterAction.NONE, info.getCenter(), FooterAction.NONE, false)));
            int[] right = extent(blank, draw(footer, new FooterInfo(FooterAction.NONE, FooterAction.NONE, info.getRight(), false)));
            // Puts back the page's real footer, since draw() left it showing only the right label.
            footer.setFooterInfo(info, true);
            // The comparisons are strict, so labels sharing even one column fail. An empty label
            // spans {MAX_VALUE, MIN_VALUE}, so it passes every comparison: an empty center gives
            // left[1] < MAX_VALUE and MIN_VALUE < right[0].
            assertTrue(info + " left/center", left[1] < center[0]);
            assertTrue(info + " center/right", center[1] < right[0]);
            // Checked separately because when center is empty the two checks above pass whatever
            // left and right do.
            assertTrue(info + " left/right", left[1] < right[0]);
            LaunchApp.press("right_button.down");
        }

        ViewGroup slot = activity.findViewById(R.id.ha_content);
        for (int[] setter : new int[][]{{R.layout.plan_scale_fragment, R.id.psf_value},
                {R.layout.kickr_fragment, R.id.kf_top_control}}) {
            FrameLayout page = new FrameLayout(activity);
            activity.getLayoutInflater().inflate(setter[0], page, true);
            // EXACTLY specs force the inflated page to the content slot's size, as if it were
            // shown there.
            page.measure(View.MeasureSpec.makeMeasureSpec(slot.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(slot.getHeight(), View.MeasureSpec.EXACTLY));
            page.layout(0, 0, slot.getWidth(), slot.getHeight());
            BValueSetterUpDn digits = page.findViewById(setter[1]);
            digits.setValues(BValueSetterUpDnMode.MULTI, 100);
            // A new ARGB_8888 bitmap starts fully transparent, so a non-zero pixel means the
            // setter drew something there.
            Bitmap drawn = Bitmap.createBitmap(digits.getWidth(), digits.getHeight(), Bitmap.Config.ARGB_8888);
            digits.draw(new Canvas(drawn));
            // Any pixel drawn in the first or last column of any row counts as clipping.
            for (int y = 0; y < drawn.getHeight(); y++) {
                assertTrue("clipped at row " + y, drawn.getPixel(0, y) == 0 && drawn.getPixel(drawn.getWidth() - 1, y) == 0);
            }
        }
    }

    /**
     * Applies the given labels and renders the whole footer at its current laid-out size.
     */
    private static Bitmap draw(BFooterView footer, FooterInfo info) {
        footer.setFooterInfo(info, true);
        Bitmap bitmap = Bitmap.createBitmap(footer.getWidth(), footer.getHeight(), Bitmap.Config.ARGB_8888);
        footer.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The first and last columns where the label changed the blank footer; an empty label spans nothing. */
    private static int[] extent(Bitmap blank, Bitmap label) {
        // If no pixel differs, these start values come back unchanged; that is the empty span the
        // assertions rely on.
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        for (int x = 0; x < label.getWidth(); x++) {
            for (int y = 0; y < label.getHeight(); y++) {
                if (label.getPixel(x, y) != blank.getPixel(x, y)) {
                    first = Math.min(first, x);
                    last = Math.max(last, x);
                }
            }
        }
        // For a label that changed columns 40 through 95, this returns {40, 95}.
        return new int[]{first, last};
    }
}
