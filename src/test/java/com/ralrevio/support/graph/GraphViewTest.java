/*
 * Draws a 100 × 100 px graph with data limits 0 to 10 on both axes into a natively rendered
 * bitmap. It checks that a single custom grid line at 5 lands on the middle row while a row well
 * away from it stays transparent, with a text colour that differs from the line colour.
 */
package com.ralrevio.support.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * The graph as it draws onto a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewTest {

    @Test
    public void customGridDrawsThinLinesWhateverTheTextColor() {
        GraphView graph = new GraphView(RuntimeEnvironment.getApplication(), 100, 100,
                new GraphView.FDataLimits(0, 10, 0, 10));
        // Blue text colour and a translucent black line colour; the first grid list is empty and
        // the second holds one unlabelled line at 5.
        graph.setGrid(Color.BLUE, Color.argb(96, 0, 0, 0), Collections.<GraphView.DGridLine>emptyList(),
                Collections.singletonList(new GraphView.DGridLine(5f, "")));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // onDraw is called directly on a canvas over the bitmap, so no window or layout pass is
        // needed.
        graph.onDraw(new Canvas(bitmap));

        assertNotEquals(0, bitmap.getPixel(50, 50));       // on the line at y=5
        assertEquals(0, bitmap.getPixel(50, 20));          // well clear of it
    }
}
