/*
 * Lays text out as a stack of single lines: split repeatedly asks a BBounds to fit as much of the
 * remaining string as it can into a 220-by-32 box with a 23px word-splitting, non-ellipsizing
 * paint, keeping each fitted piece until no remainder is left. setText splits on the calling
 * thread, while setTextAsync first shows a placeholder, then splits on an AsyncTask with a paint
 * of its own and installs the lines unless the returned flag was set. setLines stores the lines
 * and triggers a redraw and re-measure; onDraw draws them CONTENT_LINE_H apart and onMeasure sizes
 * the height to match.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Multi-line text view that splits its text into fixed-height single lines
 */
public class BTextViewML extends View {

    private static final @NonNull Logger L = new Logger("BTextViewML");

    private static final int PAD = 10;
    private static final int CONTENT_LINE_TEXT_H = 23;
    private static final int CONTENT_LINE_H = 29;

    private final @NonNull BBounds mBounds = new BBounds();
    private final @NonNull List<String> mContentLines = new ArrayList<>();
    /**
     * Shared by setText and onDraw on the UI thread; onDraw overwrites its text once per line.
     */
    private final @NonNull BTextPaint mTextPaint = createTextPaint();

    public BTextViewML(Context context) {
        super(context);
    }

    public BTextViewML(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BTextViewML(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setText(@NonNull String text) {
        setLines(split(text, mTextPaint));
    }

    @NonNull
    public AtomicBoolean setTextAsync(@NonNull final String text, @NonNull final String waitText) {
        setText(waitText);

        final AtomicBoolean cancelHandle = new AtomicBoolean(false);

        AsyncTask<Void, Void, List<String>> asyncTask = new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected @NonNull List<String> doInBackground(Void... voids) {
                // A fresh paint keeps the background split off mTextPaint, whose text onDraw
                // changes on the UI thread.
                return split(text, createTextPaint());
            }

            @Override
            protected void onPostExecute(@NonNull List<String> lines) {
                // Setting the returned flag to true only discards the result here; the background
                // split still runs to the end.
                if (cancelHandle.get()) return;
                setLines(lines);
            }
        };
        asyncTask.execute();
        return cancelHandle;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Reset from the canvas on every draw, because the loop below shifts the bounds by
        // CONTENT_LINE_H after each line.
        mBounds.set(canvas).addPadd(PAD, PAD, PAD, 0);

        final int sz = mContentLines.size();

        for (int i = 0; i < sz; i++) {
            mTextPaint.setText(mContentLines.get(i));
            mBounds.drawText(canvas, mTextPaint);
            mBounds.addT(CONTENT_LINE_H, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mw = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the line count, e.g. 3 lines give 3 * 29 + 2 * 10 = 107 px; width takes
        // the spec's size whatever its mode.
        final int mh = mContentLines.size() * CONTENT_LINE_H + PAD * 2;
        setMeasuredDimension(mw, mh);
    }

    private void setLines(@NonNull List<String> newLines) {
        mContentLines.clear();
        mContentLines.addAll(newLines);
        // invalidate repaints the lines, and requestLayout is needed as well because the measured
        // height depends on how many lines there are.
        invalidate();
        requestLayout();
    }

    /**
     * Font type 3, single line, fixed 23px, no ellipses and word splitting on; called once for the
     * field and again for each async split.
     */
    private static @NonNull
    BTextPaint createTextPaint() {
        return new BTextPaint(3, BTextPaint.BAlign.TOP_LEFT)
                .setSingleLine()
                .setFixedTextSize(CONTENT_LINE_TEXT_H)
                .setUseEllipses(false)
                .wordSplit(true);
    }

    private static @NonNull List<String> split(@NonNull String toSplit, @NonNull BTextPaint textPaint) {

        final BBounds bounds = new BBounds();
        List<String> lines = new ArrayList<>();

        // Fit the text

        int textWidth = 220;
        // Lines are fitted to this fixed 220px width, not to the view's measured width.
        bounds.set(0, 0, textWidth, 32);
        lines.clear();

        // Ends only once getTrimmedText returns null; each pass adds exactly one fitted piece.
        while (toSplit != null) {
            // Set the text that will fit within the widths limit in the fit result container
            bounds.fitTextSL(textPaint, toSplit);
            // Add the fitted text to the list of current line
            lines.add(bounds.getAutoFitTextData().text());
            // Grab the text that did not fit from the fit result container
            toSplit = bounds.getAutoFitTextData().getTrimmedText();
        }

        return lines;

    }

}
