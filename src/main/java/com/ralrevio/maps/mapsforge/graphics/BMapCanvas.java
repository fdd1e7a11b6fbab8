/*
 * An Android mapsforge canvas that, when it wraps an Android canvas, turns bitmaps drawn with its
 * bitmap paint into pure black and white by a luminance threshold.
 */
package com.ralrevio.maps.mapsforge.graphics;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.mapsforge.map.android.graphics.BAndroidCanvas;

public class BMapCanvas extends BAndroidCanvas {
    private final static float COLOR_THRESHOLD = 245;

    /**
     * No color filter here: only the wrapping constructor installs one.
     */
    BMapCanvas() {}

    BMapCanvas(Canvas androidCanvas) {
        super(androidCanvas);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(getThresholdColorMatrix(COLOR_THRESHOLD));
        this.bitmapPaint.setColorFilter(filter);
    }

    private ColorMatrix getThresholdColorMatrix(float threshold) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);

        float[] mat = new float[]{
                -1, 0, 0, 1, 0,
                0, -1, 0, 1, 0,
                0, 0, -1, 1, 0,
                0, 0, 0, 1, 0
        };
        ColorMatrix matrix1 = new ColorMatrix(mat);

        float t = (255f - threshold) * -255f;
        float[] mat2 = new float[]{
                255, 0, 0, 1, t,
                0, 255, 0, 1, t,
                0, 0, 255, 1, t,
                0, 0, 0, 1, 0
        };
        ColorMatrix matrix2 = new ColorMatrix(mat2);

        float[] mat3 = new float[]{
                -1, 0, 0, 1, 255,
                0, -1, 0, 1, 255,
                0, 0, -1, 1, 255,
                0, 0, 0, 1, 0
        };
        ColorMatrix matrix3 = new ColorMatrix(mat3);

        // preConcat puts matrix1 first and postConcat puts matrix3 last, so the order is
        // desaturate, matrix1, matrix2, matrix3. For an opaque pixel with grey level L each color
        // channel becomes 255·L − 62220 for threshold 245, clamped to 0–255, so L 250 gives white
        // and L 200 gives black.
        matrix2.preConcat(matrix1);
        matrix2.postConcat(matrix3);
        colorMatrix.postConcat(matrix2);
        return colorMatrix;
    }
}
