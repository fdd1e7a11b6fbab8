/*
 * Static helpers that move Android bitmaps to and from files and scale them. save writes a PNG at
 * full quality, refuses to replace a file that already exists, and reports success as a boolean.
 * load decodes a file path through BitmapFactory, and resize returns a new bitmap scaled to exact
 * dimensions.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DisplayBitmapHelper {

    private static final String TAG = "DisplayBitmapHelper";
    private static final Logger L = new Logger("DisplayBitmapHelper");

    public static boolean save(Bitmap bitmap, File path) {
        L.d("save", path);

        // Becomes true only after compress returns, so a failure to open the stream leaves it
        // false.
        boolean complete = false;

        if (!path.exists()) { // Do not overwrite existing content
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                complete = true;
            } catch (FileNotFoundException e) {
                L.e("save", e.getMessage());
                e.printStackTrace();

                if (!path.delete()) { // Remove any partial file
                    L.e("save delete FAILED", path);
                }
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    L.e("save", e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            L.e("save cannot save, file exists", path);
        }

        return complete;
    }

    public static Bitmap load(File file) {
        return load(file.getAbsolutePath());
    }

    public static Bitmap load(String path) {
        L.d("load", path);
        // Returns whatever BitmapFactory yields, which is null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Arguments come height first, then width. Each axis is scaled on its own, so aspect ratio is
     * not kept: a 200x100 bitmap resized to height 50, width 50 is scaled by 0.25 horizontally and
     * 0.5 vertically. The final false turns off filtering when sampling.
     */
    public static Bitmap resize(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight );

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
    }
}
