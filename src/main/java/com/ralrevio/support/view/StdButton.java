/*
 * Button that applies a shared typeface chosen by the StdTypeface attribute of the StdTextView
 * styleable. Each constructor forwards to init, which reads that attribute only when an
 * AttributeSet is given.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralrevio.support.R;

public class StdButton extends Button {

    public StdButton(Context context) {
        super(context);
        init(null, 0);
    }

    public StdButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public StdButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(@Nullable AttributeSet attrs, int defStyleAttr) {
        Context context = getContext();

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdTextView, defStyleAttr, 0);

            // The typeface lookup is skipped in the layout editor preview; an absent attribute is
            // read as -1, and whenever fromCode yields null the button keeps its current typeface.
            if (!isInEditMode()) {
                final StdTypefaces.StdTypeface std = StdTypefaces.StdTypeface.fromCode(
                        a.getInt(R.styleable.StdTextView_StdTypeface, -1));
                if (std != null) {
                    setTypeface(StdTypefaces.get(std));
                }
            }

            a.recycle();
        }

    }

}
