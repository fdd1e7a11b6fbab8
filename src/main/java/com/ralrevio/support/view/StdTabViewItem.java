/*
 * Tab item drawn as a card, holding an optional icon above or beside an optional text inside
 * mLayout. init inflates the layout, turns on card mode, then applies the stvi_icon and stvi_text
 * attributes from XML, or hides both when no attributes are given. The presence of an icon also
 * sets mLayout's padding: 2 px all round with an icon, 10 px top and bottom without one.
 * setHighlighted tints the icon and the text with the same color.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevio.support.R;

/**
 * A view to base Std type tab views based on.
 */
public class StdTabViewItem extends StdCardView {

    private ViewGroup mLayout;
    private ImageView mImageView;
    private TextView mTextView;

    public StdTabViewItem(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public StdTabViewItem(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public StdTabViewItem(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Changes colors only: blue when true, the faint foreground color when false; selection state
     * itself is not touched.
     */
    public void setHighlighted(boolean selected) {
        Context context = getContext();
        int color;
        if (selected)
            color = ContextCompat.getColor(context, R.color.wahoo_blue);
        else
            color = ContextCompat.getColor(context, R.color.std_foreground_faint);
        mImageView.setColorFilter(color);
        mTextView.setTextColor(color);
    }

    /**
     * Any id of 0 or below hides the icon; for example, setIcon(0) sets it to GONE with padding
     * (2, 10, 2, 10).
     */
    public void setIcon(@DrawableRes int icon) {
        if (icon > 0) {
            mImageView.setVisibility(VISIBLE);
            mImageView.setImageResource(icon);
            mLayout.setPadding(2, 2, 2, 2);
        } else {
            mImageView.setVisibility(GONE);
            mLayout.setPadding(2, 10, 2, 10);
        }
    }

    /**
     * Drawable form of setIcon, used for XML attributes; null hides the icon the same way an id of
     * 0 does.
     */
    public void setIcon(@Nullable Drawable icon) {
        if (icon != null) {
            mImageView.setVisibility(VISIBLE);
            mImageView.setImageDrawable(icon);
            mLayout.setPadding(2, 2, 2, 2);
        } else {
            mImageView.setVisibility(GONE);
            mLayout.setPadding(2, 10, 2, 10);
        }
    }

    /**
     * Each half is handled on its own, so passing 0 for one hides that part and keeps the other.
     */
    public void setIconAndText(@DrawableRes int icon, @StringRes int text) {
        setIcon(icon);
        setText(text);
    }

    /**
     * An id of 0 or below hides the text with GONE instead of showing an empty string.
     */
    public void setText(@StringRes int text) {
        if (text > 0) {
            mTextView.setVisibility(VISIBLE);
            mTextView.setText(text);
        } else {
            mTextView.setVisibility(GONE);
        }
    }

    /**
     * Only null hides the text; an empty but non-null string keeps the view visible with no text.
     */
    public void setText(@Nullable CharSequence text) {
        if (text != null) {
            mTextView.setVisibility(VISIBLE);
            mTextView.setText(text);
        } else {
            mTextView.setVisibility(GONE);
        }
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.std_tabview_item, this, true);

        mLayout = (ViewGroup) findViewById(R.id.stvi_layout);
        mImageView = (ImageView) findViewById(R.id.stvi_icon);
        mTextView = (TextView) findViewById(R.id.stvi_text);

        setCardMode(true);

        if (attrs != null) {
            // The TypedArray is read with defStyle so theme defaults apply, and must be recycled
            // once both values are read.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdTabViewItem, defStyle, 0);

            // An attribute missing from XML yields null here, which hides that part through the
            // nullable overloads.
            setIcon(a.getDrawable(R.styleable.StdTabViewItem_stvi_icon));
            setText(a.getText(R.styleable.StdTabViewItem_stvi_text));

            a.recycle();
        } else {
            // Without attributes, both parts start hidden, with the taller no-icon padding.
            setIcon(0);
            setText(0);
        }
    }
}
