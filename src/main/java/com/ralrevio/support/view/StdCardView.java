/*
 * CardView whose corner radius, elevation and margins all derive from one size: 4 dp converted to
 * pixels in card mode, 0 otherwise. refreshLayout applies that size. It runs after each
 * constructor, whenever card mode changes and when the view is attached to a window. At
 * construction getLayoutParams is typically still null, so the margins usually take effect only on
 * a later call.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ralrevio.common.android.Screen;
import com.ralrevio.support.R;

public class StdCardView extends CardView {

    public StdCardView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
        refreshLayout();
    }

    public StdCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
        refreshLayout();
    }

    public StdCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
        refreshLayout();
    }

    public void refreshLayout() {
        Context context = getContext();
        int cardViewPx = getCardViewPx();

        setRadius(cardViewPx);
        // Elevation is half the radius: if 4 dp converts to 8 px, the card gets an 8 px radius, 4
        // px elevation and 8 px margins on each side.
        setCardElevation(cardViewPx / 2);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Margins are set only when the parent uses margin layout params; other params leave the
        // spacing unchanged.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(cardViewPx, cardViewPx, cardViewPx, cardViewPx);
        }
    }

    public void setCardMode(boolean cardMode) {
        this.cardMode = cardMode;
        refreshLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshLayout();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean cardMode = true;

    private int getCardViewPx() {
        if (cardMode) {
            Context ctx = getContext();
            int outerCardMarginPx = 4;
            int cardViewPx = Screen.dpToPx(ctx, outerCardMarginPx);
            return cardViewPx;
        } else {
            return 0;
        }
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdCardView, defStyleAttr, 0);

            // When attributes are given, a missing scv_card_mode reads as false, so an inflated
            // card is flat unless it opts in.
            boolean cardMode = a.getBoolean(R.styleable.StdCardView_scv_card_mode, false);
            setCardMode(cardMode);
            a.recycle();
        }
    }
}
