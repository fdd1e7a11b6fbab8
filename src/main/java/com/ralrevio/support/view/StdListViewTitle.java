/*
 * A card-style header that shows an icon and up to two lines of text, hiding each part (GONE) when
 * it is given nothing to show. init, run by every constructor, inflates the layout into this view
 * and finds the three children, then applies the XML attributes or, without attributes, hides all
 * three. After that, refreshView, setCardType and the individual setters change the content at
 * runtime and switch visibility by the same rules.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevio.common.log.ToString;
import com.ralrevio.support.R;
import com.ralrevio.support.history.StdWorkoutDetailsCardType;

public class StdListViewTitle extends StdCardView {

    /**
     * These three are assigned only in init, which every constructor runs before anything else can
     * call a setter.
     */
    @NonNull
    private TextView mLine1;
    @NonNull
    private TextView mLine2;
    @NonNull
    private ImageView mIcon;

    public StdListViewTitle(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public StdListViewTitle(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StdListViewTitle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    //region Methods
    public void refreshView(@DrawableRes int iconId, @Nullable Object line1, @Nullable Object line2) {
        setIcon(iconId);
        setLine1(line1);
        setLine2(line2);
    }

    public void setCardType(@NonNull StdWorkoutDetailsCardType cardType) {
        setIcon(cardType.getIconId());
        setLine1(cardType.getStringId());
    }

    /**
     * An id of 0 is not a valid Android resource, so it hides the icon instead of loading an
     * image.
     */
    public void setIcon(@DrawableRes int iconId) {
        if (iconId != 0) {
            mIcon.setVisibility(VISIBLE);
            mIcon.setImageResource(iconId);
        } else {
            mIcon.setVisibility(GONE);
        }
    }

    /**
     * init uses this overload for the XML attribute; a null drawable hides the icon.
     */
    public void setIcon(@Nullable Drawable icon) {
        if (icon != null) {
            mIcon.setVisibility(VISIBLE);
            mIcon.setImageDrawable(icon);
        } else {
            mIcon.setVisibility(GONE);
        }
    }

    /**
     * Null or an Integer equal to 0 hides the line. equals(0) compares against a boxed Integer, so
     * a string "0" is still shown.
     */
    public void setLine1(@Nullable Object line1) {
        if (line1 == null || line1.equals(0)) {
            mLine1.setVisibility(GONE);
        } else {
            mLine1.setVisibility(VISIBLE);
            // The text comes from ToString.fromStrOrId, using this view's context.
            mLine1.setText(ToString.fromStrOrId(getContextNonNull(), line1));
        }
    }

    /**
     * Uses the same hide-or-show rules as setLine1, applied to the second row.
     */
    public void setLine2(@Nullable Object line2) {
        if (line2 == null || line2.equals(0)) {
            mLine2.setVisibility(GONE);
        } else {
            mLine2.setVisibility(VISIBLE);
            mLine2.setText(ToString.fromStrOrId(getContextNonNull(), line2));
        }
    }
    //endregion

    @NonNull
    private Context getContextNonNull() {
        // Wraps View.getContext so callers get a @NonNull-annotated context.
        return getContext();
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        // With attachToRoot set to true, the children are added to this view and the returned root
        // is this view, so the lookups below search the inflated children.
        final View root = inflater.inflate(R.layout.std_listview_title, this, true);

        mLine1 = (TextView) root.findViewById(R.id.slvt_line1);
        mLine2 = (TextView) root.findViewById(R.id.slvt_line2);
        mIcon = (ImageView) root.findViewById(R.id.slvt_icon);

        if (attrs != null) {
            // This TypedArray is recycled below once every attribute has been read.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdListViewTitle, defStyle, 0);

            // getDrawable and getText return null when an attribute is absent, and the setters
            // then hide that part.
            setIcon(a.getDrawable(R.styleable.StdListViewTitle_slvt_icon));
            setLine1(a.getText(R.styleable.StdListViewTitle_slvt_line1));
            setLine2(a.getText(R.styleable.StdListViewTitle_slvt_line2));

            // The all-caps flags default to false when the attribute is not set.
            boolean line1AllCaps = a.getBoolean(R.styleable.StdListViewTitle_slvt_line1_all_caps, false);
            boolean line2AllCaps = a.getBoolean(R.styleable.StdListViewTitle_slvt_line2_all_caps, false);

            mLine1.setAllCaps(line1AllCaps);
            mLine2.setAllCaps(line2AllCaps);

            a.recycle();
        } else {
            // Without attributes, every part starts hidden until a setter or refreshView supplies
            // content.
            setIcon((Drawable) null);
            setLine1(null);
            setLine2(null);
        }

    }

}
