/*
 * Shows a scan prompt at the top, a fixed URL text at the bottom and, between them, a QR code that
 * encodes the string given to the constructor. The constructor encodes the content once into a
 * bitmap-backed drawable. onDraw recomputes the three regions from the canvas each time and makes
 * the code the largest centred square that fits between the two texts. If encoding throws
 * WriterException the drawable stays null, and only the two texts are drawn.
 */
package com.ralrevio.bolt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.log.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * The only constructor takes the QR content, so the view cannot be inflated from XML, and lint's
 * constructor check is suppressed.
 */
@SuppressLint("ViewConstructor")
public class BQRView extends View {

    @NonNull private static final Logger L = new Logger("BQRView");

    @Nullable private final BitmapDrawable mQRCode;

    @NonNull private final BBounds mContentBounds = new BBounds();

    @NonNull private final BBounds mBitmapBounds = new BBounds();

    @NonNull private final BBounds mTextBounds = new BBounds();

    @NonNull private final BTextPaint mTextPaint = new BTextPaint(2, 6)
            .setMaxTextSize(40)
            .setMultiline();

    @NonNull private final BBounds mUrlBounds = new BBounds();

    @NonNull private final BTextPaint mUrlPaint = new BTextPaint(2, 0)
            .setMaxTextSize(40)
            .setMultiline();

/////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int sWIDTH = 220;
    private static final int sHEIGHT = 220;

    public BQRView(@NonNull Context context, @NonNull String content) {
        super(context);

        mTextPaint.setText(context.getString(R.string.ba_firstlaunch_scan_using_app));
        mUrlPaint.setText("ralrevio.com/\nELEMNT");

        BitmapDrawable drawable = null;
        // Encoding happens once, here and not in onDraw; because mQRCode is final, showing
        // different content needs a new view.
        try {
            final Bitmap bitmap = encodeAsBitmap(content);
            drawable = new BitmapDrawable(getResources(), bitmap);
        } catch (com.google.zxing.WriterException e) {
            L.e("BQRView");
            e.printStackTrace();
        }
        mQRCode = drawable;
    }

    @Override protected void onDraw(@NonNull Canvas canvas) {

        ///////////////////////////////////////////////////////////////////////
        // Text at top
        ///////////////////////////////////////////////////////////////////////

        mContentBounds.set(canvas).
                addPadd(10, 10, 10, 10);

        // The prompt takes the top 60 pixels of the padded area, and its bottom edge is where the
        // QR code starts.
        mTextBounds.set(mContentBounds).
                setH(60).
                drawText(canvas, mTextPaint);

        ///////////////////////////////////////////////////////////////////////
        // Text at bottom
        ///////////////////////////////////////////////////////////////////////

        mUrlBounds.set(mContentBounds).
                setH(60, true).
                drawText(canvas, mUrlPaint);

        ///////////////////////////////////////////////////////////////////////
        // QR code inbetween
        ///////////////////////////////////////////////////////////////////////

        if (mQRCode != null) {
            final int top = mTextBounds.b();
            final int hAvailable = mUrlBounds.t() - top;

            final int canvasW = canvas.getWidth();
            // The side is the smaller of the gap between the texts and the full canvas width. For
            // a 240×300 canvas with 10 padding the gap runs from 70 to 230, so the side is 160 and
            // left is (240-160)/2 = 40.
            final int size = Math.min(hAvailable, canvasW);

            final int left = (canvasW - size) / 2;

            mBitmapBounds.set(mContentBounds).
                    setL(left).setT(top).
                    setW(size).setH(size).
                    drawDrawable(canvas, mQRCode);
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable Bitmap encodeAsBitmap(String str) throws WriterException {
        final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A margin of 0 asks the writer for no quiet-zone border around the code.
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, sWIDTH, sHEIGHT, hints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            L.e("encodeAsBitmap IllegalArgumentException", e);
            // Unsupported input makes this return null instead of throwing.
            return null;
        }
        final int w = result.getWidth();
        final int h = result.getHeight();
        final int[] pixels = new int[w * h];
        // Copies the bit matrix row by row into a row-major ARGB array, with set modules black and
        // the rest white.
        for (int y = 0; y < h; y++) {
            final int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, sWIDTH, 0, 0, w, h);
        return bitmap;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        // Both spec sizes are used unchanged, regardless of measure mode.
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }
}
