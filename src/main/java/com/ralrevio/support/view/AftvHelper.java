/*
 * findAndFix walks a view tree and gives each TextView a layout listener and a text watcher. Both
 * call fit with the text size the view had when it was fixed. fit measures the text with a copy of
 * the view's Paint, takes a first size scaled to the width, then steps down one pixel at a time
 * until the width and line height fit, stopping at the minimum. Call findAndFix after the text
 * sizes are set. Calling it again adds a second pair of listeners, whose maximum is the size at
 * that moment, which may already be shrunk.
 */
package com.ralrevio.support.view;

import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Auto-fit text views: the text of each TextView under a view is shrunk, from the size it was
 * given, until it fits the view's width and height. The fit is redone whenever the text or the
 * view's size changes, so a large requested size (Widget asks for 300sp) acts as a maximum.
 */
public class AftvHelper {

    /**
     * Text is never shrunk below this size, in pixels.
     */
    private static final float MIN_TEXT_SIZE_PX = 8;

    /**
     * Makes every TextView in the view tree, the root included, auto-fit its text.
     */
    public static void findAndFix(@NonNull View root) {
        if (root instanceof TextView) {
            fix((TextView) root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The recursion goes depth-first through every child, so nested groups are covered
                // too.
                findAndFix(group.getChildAt(i));
            }
        }
    }

    private static void fix(@NonNull final TextView textView) {
        // The size set before fixing is the largest the text may take.
        final float maxTextSizePx = textView.getTextSize();

        textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in width or height triggers a refit. A move that keeps the same
                // size does not.
                if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
                    fit(textView, maxTextSizePx);
                }
            }
        });
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A text change triggers a refit even when the view's size is the same. fit
                // changes only the size, never the text, so this watcher does not call itself
                // again.
                fit(textView, maxTextSizePx);
            }
        });
    }

    private static void fit(@NonNull TextView textView, float maxTextSizePx) {
        // Compound paddings include any drawables beside the text, so width and height are the
        // space left for the text itself.
        int width = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        int height = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            // Not laid out yet: the layout listener fits it once it is.
            return;
        }
        String text = textView.getText().toString();
        // A copy is used so that measuring at trial sizes leaves the view's own paint unchanged.
        Paint paint = new Paint(textView.getPaint());

        // Text width scales with the size, so the first guess is close; the loop settles the rest.
        paint.setTextSize(maxTextSizePx);
        float textWidth = paint.measureText(text);
        // For example, with a maximum of 100px, a width of 300px and text measuring 500px at
        // 100px, the first guess is floor(100*300/500) = 60px.
        float size = (textWidth > width) ? (float) Math.floor(maxTextSizePx * width / textWidth) : maxTextSizePx;
        while (size > MIN_TEXT_SIZE_PX) {
            paint.setTextSize(size);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Only a single line is checked: the whole text must fit the width, and the line
            // height from ascent to descent must fit the height. Wrapping is not considered.
            if (paint.measureText(text) <= width && (fm.descent - fm.ascent) <= height) {
                break;
            }
            size -= 1;
        }
        // The size is set only when it changed, so a text change that still fits causes no new
        // layout. A first guess below the minimum, such as 5px, is raised to 8px.
        if (size != textView.getTextSize()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, MIN_TEXT_SIZE_PX));
        }
    }
}
