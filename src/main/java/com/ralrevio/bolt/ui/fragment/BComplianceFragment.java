/*
 * Shows a non-selectable menu page of compliance text lines followed by images, where the left
 * footer acts as back and no footer action is handled. The adapter picks one of two sets of text
 * lines and a first image by BApplication.BOLT_TYPE.isElemnt(), then adds two shared images. Text
 * items create fixed-height text views, and image items create fixed-height bitmap views. Each
 * createView fills its new view through populateView.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BDrawable;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;

public class BComplianceFragment extends BMenuFragment {

    private final Logger L = new Logger("BComplianceFragment");

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        // Returns a new definition on each call, of type COMPLIANCE with index 0.
        return new BPageDefn(BPageDefn.BPageType.COMPLIANCE, 0);
    }

    @Override
    protected boolean isMenuSelectable() {
        return false;
    }

    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }

    /**
     * Returns false for every footer action, so none is consumed here.
     */
    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        return false;
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    private class Adapter extends BMenuAdapter {

        public Adapter(@NonNull Context context) {
            super(context);
        }

        /**
         * The order of the add calls is the order of the rows on the page. Each branch adds five
         * text rows and one image, followed by the two shared images.
         */
        @Override
        protected void recreateItems() {
            if (BApplication.BOLT_TYPE.isElemnt()) {
                add(new ComplianceItem("Model: WFCC1"));
                add(new ComplianceItem("FCC ID: PADWF112"));
                add(new ComplianceItem("IC: 10563A-WF112"));
                add(new ComplianceItem("CMIIT: 2015DJ5481"));
                add(new ComplianceItem("MSIP-CRM-WAH-ELMNT"));
                add(new ComplianceImageItem(R.drawable.compliance1_elemnt));
            } else {
                add(new ComplianceItem("Model: WFCC3"));
                add(new ComplianceItem("FCC ID: PADWF115"));
                add(new ComplianceItem("IC: 10563A-WF115"));
                add(new ComplianceItem("CMIIT ID: 2017DJ1035"));
                add(new ComplianceItem("MSIP-CRM-WAH-CC3"));
                add(new ComplianceImageItem(R.drawable.compliance1_tidy));
            }

            add(new ComplianceImageItem(R.drawable.compliance2));
            add(new ComplianceImageItem(R.drawable.compliance3));
        }

    }

    /**
     * Holds one line of text. Its row is 40 high when isElemnt() is true and 28 otherwise.
     */
    protected class ComplianceItem extends BMenuItem {

        @NonNull
        private final String mText;

        public ComplianceItem(@NonNull String text) {
            mText = text;
        }

        @NonNull
        @Override
        protected final View createView(@NonNull Context context) {
            final ComplianceItemView view;
            if (BApplication.BOLT_TYPE.isElemnt()) {
                view = new ComplianceItemView(context, 40);
            } else {
                view = new ComplianceItemView(context, 28);
            }
            populateView(view);
            return view;
        }

        @Override
        protected final void populateView(@NonNull View view) {
            ComplianceItemView elementValue = (ComplianceItemView) view;
            elementValue.setValues(mText);
        }

    }

    /**
     * Holds a drawable resource id. Its view is built with the fragment's activity as context
     * rather than the context passed in, at a fixed height of 42.
     */
    protected class ComplianceImageItem extends BMenuItem {

        private final int mResourceId;

        public ComplianceImageItem(int resourceId) {
            mResourceId = resourceId;
        }

        @NonNull
        @Override
        protected final View createView(@NonNull Context context) {
            final ComplianceImageView view = new ComplianceImageView(BComplianceFragment.this.getActivity(), 42);
            populateView(view);
            return view;
        }

        @Override
        protected final void populateView(@NonNull View view) {
            ComplianceImageView elementValue = (ComplianceImageView) view;
            elementValue.setValue(mResourceId);
        }
    }

    /**
     * Draws one line of text in black, at a text size no larger than 22. The height comes from the
     * constructor, and the width is the measure spec's size whatever its mode.
     */
    @SuppressLint("ViewConstructor")
    static class ComplianceItemView extends View {

        @NonNull
        private final BTextPaint mTextPaint = new BTextPaint(3, 3)
                .setBlack()
                .setMaxTextSize(22);

        private final int mHeight;

        ComplianceItemView(Context context, int height) {
            super(context);
            mHeight = height;
        }

        /**
         * Updates the paint's text and calls invalidate so the view is drawn again with it.
         */
        void setValues(String text) {
            getContext();

            mTextPaint.setText(text);

            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = mHeight;
            setMeasuredDimension(width, height);
        }

        /**
         * Draws the text inside the canvas bounds after adding padding of 5, 3, 5, 3.
         */
        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            mTextPaint.getBounds()
                    .set(canvas)
                    .addPadd(5, 3, 5, 3)
                    .drawText(canvas, mTextPaint);
        }
    }

    @SuppressLint("ViewConstructor")
    static class ComplianceImageView extends View {
        private final int mHeight;

        public ComplianceImageView(Context context, int height) {
            super(context);
            mHeight = height;
        }

        BDrawable mDrawable;

        /**
         * Decodes the resource into a new drawable on every call. It does not invalidate, so the
         * image appears on the next draw of the view.
         */
        void setValue(int resourceId) {
            Resources resources = getResources();
            Bitmap bm = BitmapFactory.decodeResource(resources, resourceId);
            BitmapDrawable bd = new BitmapDrawable(resources, bm);
            mDrawable = new BDrawable(bd);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = mHeight;
            setMeasuredDimension(width, height);
        }

        /**
         * Draws nothing until setValue has been called. Once it has, the image is drawn in the
         * canvas bounds padded by 12, 0, 12, 0.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if ((mDrawable == null) || (canvas == null)) {
                return;
            }

            mDrawable.getBounds()
                    .set(canvas)
                    .addPadd(12, 0, 12, 0)
                    .drawDrawable(canvas, mDrawable);
        }
    }

}
