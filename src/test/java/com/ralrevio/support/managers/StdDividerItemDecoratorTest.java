/*
 * Tests StdDividerItemDecorator on a vertical RecyclerView of 20 rows, each 10 px tall, in a 100 ×
 * 50 px list scrolled to its last row. A recording drawable serves as the divider. Its 3 px
 * intrinsic height sets the gap the decorator leaves between rows, and its draw keeps each
 * divider's top instead of painting. One test checks which dividers are drawn, the other the
 * spacing.
 */
package com.ralrevio.support.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Dividers of a scrolled list of 20 rows, 10 px each, in a 50 px tall list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StdDividerItemDecoratorTest {

    /**
     * Robolectric's application context, used for the list, its layout manager and the decorator.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Records the top of each divider drawn. */
    private static class Divider extends GradientDrawable {
        final List<Integer> tops = new ArrayList<>();

        Divider() {
            // Intrinsic height of 3 px, the gap the spacing test expects between rows.
            setSize(1, 3);
        }

        @Override
        public void draw(Canvas canvas) {
            // Only the top of the bounds set for this draw is kept; nothing is painted.
            tops.add(getBounds().top);
        }
    }

    @Test
    public void scrolledToTheEndTheLastRowHasNoDivider() {
        Divider divider = new Divider();
        StdDividerItemDecorator decorator = new StdDividerItemDecorator(ctx, LinearLayoutManager.VERTICAL,
                divider, 20, false);
        RecyclerView list = layOutScrolledToTheEnd(decorator);

        // onDraw is called directly with a blank canvas, which the recorder never touches.
        decorator.onDraw(new Canvas(), list, new RecyclerView.State());
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(19, list.getChildLayoutPosition(last));
        // No divider top equals the last row's bottom, and there is one divider fewer than visible
        // rows, so every visible row but the last got one.
        assertFalse(divider.tops.contains(last.getBottom()));
        assertEquals(list.getChildCount() - 1, divider.tops.size());
    }

    @Test
    public void rowsAreSpacedByTheGivenDividersHeight() {
        StdDividerItemDecorator decorator = new StdDividerItemDecorator(ctx, LinearLayoutManager.VERTICAL,
                new Divider(), 20, false);
        RecyclerView list = layOutScrolledToTheEnd(decorator);

        // The second visible row starts 3 px after the first one ends, the divider's intrinsic
        // height.
        assertEquals(3, list.getChildAt(1).getTop() - list.getChildAt(0).getBottom());
    }

    private RecyclerView layOutScrolledToTheEnd(StdDividerItemDecorator decorator) {
        RecyclerView list = new RecyclerView(ctx);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        list.addItemDecoration(decorator);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Each row is full width and 10 px tall; binding does nothing because rows hold no
                // content.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                return new RecyclerView.ViewHolder(row) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        // The scroll is requested before measure and layout, so the single layout pass already
        // places row 19 in view.
        list.scrollToPosition(19);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 50);
        return list;
    }
}
