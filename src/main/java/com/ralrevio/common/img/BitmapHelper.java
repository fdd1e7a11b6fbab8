/*
 * Loads image files into bitmaps no larger than a given size and encodes bitmaps as base64 JPEG
 * text, logging and returning null or a default on failure.
 */
package com.ralrevio.common.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

public class BitmapHelper {

    private static final Logger L = new Logger("BitmapHelper");

    private static final int JPEG_QUALITY = 90;

    /**
     * Decodes an image file, scaled down so that it fits within maxWidth x maxHeight while keeping
     * its aspect ratio. Returns null if the file can't be decoded.
     */
    @Nullable
    public static Bitmap decodeFile(@NonNull String path, int maxWidth, int maxHeight) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the image size, decoding no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            L.e("decodeFile cannot read bounds", path);
            return null;
        }

        // Power-of-two subsampling first, to keep the decoded bitmap small.
        int sampleSize = 1;
        // Doubles the sample size while halving again still leaves both sides at least the
        // maximum: for 4000x3000 into 1000x1000, 2 passes and 4 fails because 3000/4 is 750, so
        // about 2000x1500 is decoded.
        while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            L.e("decodeFile FAILED", path);
            return null;
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // A bitmap that already fits, such as an image smaller than the limits, is returned as
        // decoded.
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }

        // The smaller ratio fits both sides: for 2000x1500 it is 0.5, giving 1000x750; Math.max
        // keeps a side from rounding to 0.
        final double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
        final int dstWidth = Math.max(1, (int) Math.round(width * scale));
        final int dstHeight = Math.max(1, (int) Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
    }

    /**
     * Encodes the bitmap as JPEG in base64 (no line breaks). Returns dflt if encoding fails.
     */
    public static String toBase64Str(@NonNull Bitmap bitmap, String dflt) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // compress writes JPEG at quality 90 into memory and returns false on failure, which
            // gives dflt, as does any exception.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                L.e("toBase64Str compress FAILED");
                return dflt;
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            L.e("toBase64Str Exception", e);
            return dflt;
        }
    }
}
