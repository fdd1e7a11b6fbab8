/*
 * Builds one row per visible page of a display configuration: a preview image of the page and, for
 * non-Timex types, a column of five buttons naming the function each display button performs.
 * Previews are rendered in an AsyncTask and cached on the page through setBitmap, while mRendering
 * keeps a page from being queued again while its render is pending. Taps and long taps on the
 * image or a button are forwarded to the Listener with the page, plus the button code for buttons,
 * both read back from the view's tag. Count and items are read live from the configuration, so
 * notifyDataSetChanged after any change to it refreshes the list.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.rflkt.render.DisplayPageRenderer;

import java.util.HashSet;
import java.util.Set;

class DisplayCfgEditFragmentPagesAdapter extends ArrayAdapter<DisplayPage> {

    //
    // LISTENER
    //

    public interface Listener {

        void onPageClicked(DisplayPage displayPage);

        /**
         * displayButtonPosition is the display button code set in populateView (2, 1, 16, 4 or 8),
         * not the button's slot in the column.
         */
        void onPageButtonClicked(DisplayPage displayPage, int displayButtonPosition);

    }

    private static final Logger L = new Logger("DisplayCfgEditFragmentPagesAdapter");

    //
    // ADAPTER
    //

    private final LayoutInflater mInflater;

    /**
     * getCount and getItem read this every call, so the list always reflects its current visible
     * pages.
     */
    private final DisplayConfiguration mDisplayConfiguration;

    private final DisplayCfgType mDisplayCfgType;

    private final Listener mListener;

    /**
     * Decoded on the first render and then reused for every page this adapter renders.
     */
    private Bitmap mBackgroundBitmap;

    public DisplayCfgEditFragmentPagesAdapter(Context context,
                                              DisplayConfiguration displayConfiguration,
                                              DisplayCfgType displayCfgType,
                                              Listener listener) {
        // Resource id 0 and no backing list: ArrayAdapter's own storage is left empty because
        // getCount and getItem are overridden.
        super(context, 0);
        L.d("construct");

        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDisplayConfiguration = displayConfiguration;
        mDisplayCfgType = displayCfgType;

        mListener = listener;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable as a whole; only the image and buttons inside them react to
        // taps.
        return false;
    }

    @Override
    public int getCount() {
        return mDisplayConfiguration.getVisiblePages().size();
    }

    @Override
    public DisplayPage getItem(int position) {
        return mDisplayConfiguration.getVisiblePages().get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DisplayPage displayPage = getItem(position);

        // Recycled rows are refilled in place and new rows are built by createView, which also
        // fills them. Both paths rely on its layout: the image as child 0 and, except for Timex,
        // the button column as child 1.
        if (convertView != null) {
            populateView(displayPage, convertView);
        } else {
            convertView = createView(displayPage, mInflater);
        }

        return convertView;
    }

    /**
     * Row padding in pixels on every side.
     */
    private static final int MARGIN = 20;

    private final View.OnClickListener mOnPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final DisplayPage displayPage = (DisplayPage) v.getTag();
            mListener.onPageClicked(displayPage);
        }
    };

    private final View.OnLongClickListener mOnPageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press acts exactly like a tap and consumes the event.
            mOnPageClickListener.onClick(v);
            return true;
        }
    };

    private final View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set in populateButton: the page first, then its display button code.
            final Object[] tag = (Object[]) v.getTag();
            final DisplayPage displayPage = (DisplayPage) tag[0];
            final int position = (Integer) tag[1];

            mListener.onPageButtonClicked(displayPage, position);
        }
    };

    private final View.OnLongClickListener mOnButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            mOnButtonClickListener.onClick(v);
            return true;
        }
    };

    /**
     * Pages whose preview is being rendered. It is changed only in populateView and onPostExecute,
     * both on the main thread.
     */
    private final Set<DisplayPage> mRendering = new HashSet<>();

    private View createView(DisplayPage displayPage, LayoutInflater inflater) {
        final Context context = inflater.getContext();

        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);

        final ImageView imageView = new ImageView(context);
        imageView.setBackgroundResource(R.drawable.button);
        imageView.setOnClickListener(mOnPageClickListener);
        imageView.setOnLongClickListener(mOnPageLongClickListener);
        linearLayout.addView(imageView);

        // TIMEX view has no buttons
        if (mDisplayCfgType.isTimex()) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            imageView.setLayoutParams(layoutParams);
        } else {

            View linearLayoutButtons = new LinearLayout(context);
            ((LinearLayout) linearLayoutButtons).setOrientation(LinearLayout.VERTICAL);

            // The image gets weight 1.1 against 1.0 for the button column, so it takes a little
            // over half the row width.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.1f));
            linearLayoutButtons.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            linearLayout.addView(linearLayoutButtons);

            // Five buttons are always created; populateView assigns their codes and may hide one.
            for (int i = 0; i < 5; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                final Button button = new Button(context);
                button.setLayoutParams(lp);
                button.setBackgroundResource(R.drawable.button);

                button.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);
                button.setEnabled(true);

                button.setOnClickListener(mOnButtonClickListener);
                button.setOnLongClickListener(mOnButtonLongClickListener);
                ((LinearLayout) linearLayoutButtons).addView(button);
            }
        }

        populateView(displayPage, linearLayout);

        return linearLayout;
    }

    private void populateButton(DisplayPage displayPage, Button button, int displayButton) {
        // Alpha and typeface are reset first because a recycled button may still have the dimmed
        // italic style from another page.
        button.setAlpha(1f);
        button.setTypeface(null, Typeface.NORMAL);

        String function = displayPage.getButtonCfg().getButtonFunction(displayButton);

        if (function == null) { // fall back to the configuration's function, shown dimmed
            function = mDisplayConfiguration.getButtonCfg().getButtonFunction(displayButton);
            button.setAlpha(0.4f);
            button.setTypeface(null, Typeface.ITALIC);
        }

        final Context context = button.getContext();
        final DisplayButtonFunction displayButtonFunction = DisplayButtonFunction.fromString(function);
        button.setText(DisplayValueResourceMapper.toString(context, displayButtonFunction, mDisplayCfgType));
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(DisplayValueResourceMapper.toIcon(displayButtonFunction), 0, 0, 0);

        // Read back by mOnButtonClickListener when the button is tapped.
        button.setTag(new Object[]{displayPage, displayButton});
    }

    private void populateView(final DisplayPage displayPage, View view) {

        final LinearLayout warapper = (LinearLayout) view;

        final ImageView imageView = (ImageView) warapper.getChildAt(0);

        if (displayPage != null) {

            Bitmap bitmap = displayPage.getBitmap();

            // No cached bitmap and no render pending: the image is hidden and translationX set to
            // 1 as a marker, and a background render starts.
            if ((bitmap == null) && (!mRendering.contains(displayPage))) {

                imageView.setAlpha(0f);
                imageView.setTranslationX(1);

                mRendering.add(displayPage);

                // render in AsyncTask
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        refreshPageBitmap(displayPage);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The redraw calls getView again; the page now has a bitmap, so the else
                        // branch below shows it.
                        notifyDataSetChanged();
                        mRendering.remove(displayPage);
                    }
                }.execute();
            } else {
                // translationX of 1 marks an image that was hidden while rendering; it is faded in
                // and the marker cleared so later passes skip the animation.
                if (imageView.getTranslationX() == 1f) {
                    imageView.animate().alpha(1);
                    imageView.setTranslationX(0);
                }

                imageView.setImageBitmap(bitmap);
            }

            imageView.setTag(displayPage);

        } else {
            // With no page the image stays hidden.
            imageView.setAlpha(0f);
        }

        final LinearLayout linearLayoutButtons = (LinearLayout) warapper.getChildAt(1);

        // Null for Timex rows, which only have the image child.
        if (linearLayoutButtons != null) {
            final Button button0 = (Button) linearLayoutButtons.getChildAt(0);
            final Button button1 = (Button) linearLayoutButtons.getChildAt(1);
            final Button button2 = (Button) linearLayoutButtons.getChildAt(2);
            final Button button3 = (Button) linearLayoutButtons.getChildAt(3);
            final Button button4 = (Button) linearLayoutButtons.getChildAt(4);

            // Top to bottom the slots show display button codes 2, 1, 16, 4 and 8; the third slot
            // (16) is hidden for RFLKT.
            populateButton(displayPage, button0, 2);
            populateButton(displayPage, button1, 1);
            populateButton(displayPage, button2, 16);
            if (mDisplayCfgType.isRflkt()) {
                button2.setVisibility(View.GONE);
            }
            populateButton(displayPage, button3, 4);
            populateButton(displayPage, button4, 8);


        }
    }


    private void refreshPageBitmap(DisplayPage displayPage) {

        // Each type has its own background picture and the position of the screen on it; an
        // unlisted type fails immediately.
        final int backgroundResourceId;
        final RflktBitmap.ScreenPosWrtBackground screenPosWrtBackground;
        switch (mDisplayCfgType) {
            case TIMEX:
                backgroundResourceId = R.raw.timex_background;
                screenPosWrtBackground = RflktBitmap.TIMEX_BACKROUND_SCREEN_POS;
                break;
            case RFLKT:
                backgroundResourceId = R.raw.rflkt_background_buttons_side;
                screenPosWrtBackground = RflktBitmap.RFLKT_BACKROUND_BUTTONS_SCREEN_POS;
                break;
            case ECHO:
                backgroundResourceId = R.raw.echo_background_buttons_side;
                screenPosWrtBackground = RflktBitmap.ECHO_BACKROUND_BUTTONS_SCREEN_POS;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + mDisplayCfgType);
        }

        final Context context = getContext();

        // Runs on the AsyncTask's background thread, off the main thread.
        final Bitmap renderedBitmap = DisplayPageRenderer.render(context, displayPage, mDisplayCfgType);

        // A single background serves every page, since one adapter only ever renders one
        // configuration type.
        if (mBackgroundBitmap == null) {
            mBackgroundBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(backgroundResourceId));
        }
        // The composited result is stored on the page, so later getView calls reuse it without
        // rendering again.
        displayPage.setBitmap(RflktBitmap.create(renderedBitmap,
                mBackgroundBitmap, screenPosWrtBackground));


    }

}
