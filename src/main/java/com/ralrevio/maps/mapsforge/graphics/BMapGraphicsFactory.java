/*
 * A mapsforge graphic factory that hands most object creation to the Android factory, while
 * changing how theme resources are found and adding canvases with a black-and-white bitmap filter
 * and repeating fill patterns. Resources are looked up on disk first and then in the app's assets.
 * createInstance must run before INSTANCE or any factory method is used, since the delegating
 * methods call AndroidGraphicFactory.INSTANCE and INSTANCE stays null until then.
 */
package com.ralrevio.maps.mapsforge.graphics;

import android.app.Application;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.HillshadingBitmap;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Position;
import org.mapsforge.core.graphics.ResourceBitmap;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.mapelements.PointTextContainer;
import org.mapsforge.core.mapelements.SymbolContainer;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.model.DisplayModel;

/**
 * Creates graphic related objects.
 * Allows to browse assets folder.
 * Allows to browse external directories with higher priority.
 */
public class BMapGraphicsFactory implements GraphicFactory {
    /**
     * Null until createInstance runs; each call to createInstance replaces it.
     */
    public static BMapGraphicsFactory INSTANCE;

    public static void createInstance(Application application) {
        AndroidGraphicFactory.createInstance(application);
        DisplayModel.setDeviceScaleFactor(1);
        INSTANCE = new BMapGraphicsFactory(application);
    }

    /**
     * Gives the asset manager for resource lookup and the resources that set converted bitmaps'
     * density.
     */
    private final Application mApplication;

    /**
     * Private, so instances come only from createInstance through INSTANCE.
     */
    private BMapGraphicsFactory(Application application) {
        this.mApplication = application;
    }

    /**
     * Strips at most one "asset:" or "file:" prefix, joins the rest under assetsPath, and opens
     * that file from disk if it exists, otherwise from the app's assets at the same relative path.
     * For example assetsPath "dir" with "asset:icons/a.png" gives "dir/icons/a.png". A null
     * assetsPath leaves the resource path on its own; a missing asset makes AssetManager.open
     * throw IOException.
     */
    @Override
    public InputStream platformSpecificSources(String assetsPath, String resourcePath) throws IOException {
        if (resourcePath.startsWith("asset:")) {
            resourcePath = resourcePath.substring("asset:".length());
        } else if (resourcePath.startsWith("file:")) {
            resourcePath = resourcePath.substring("file:".length());
        }
        File file = new File(assetsPath, resourcePath);
        // Checked first, so a file on disk overrides an asset with the same relative path.
        if (file.exists()) {
            return new FileInputStream(file);
        }

        return mApplication.getAssets().open(file.getPath());
    }

    /* Default implementation for a factory methods */

    @Override
    public Bitmap createBitmap(int width, int height) {
        return AndroidGraphicFactory.INSTANCE.createBitmap(width, height);
    }

    @Override
    public Bitmap createBitmap(int width, int height, boolean hasAlpha) {
        return AndroidGraphicFactory.INSTANCE.createBitmap(width, height, hasAlpha);
    }

    /**
     * Unlike createGraphicContext, this canvas gets no threshold color filter because it uses the
     * no-argument constructor.
     */
    @Override
    public Canvas createCanvas() {
        return new BMapCanvas();
    }

    @Override
    public int createColor(Color color) {
        return AndroidGraphicFactory.INSTANCE.createColor(color);
    }

    @Override
    public int createColor(int alpha, int red, int green, int blue) {
        return AndroidGraphicFactory.INSTANCE.createColor(alpha, red, green, blue);
    }

    @Override
    public Matrix createMatrix() {
        return AndroidGraphicFactory.INSTANCE.createMatrix();
    }

    @Override
    public Paint createPaint() {
        return AndroidGraphicFactory.INSTANCE.createPaint();
    }

    @Override
    public Paint createPaint(Paint orig) {
        return AndroidGraphicFactory.INSTANCE.createPaint(orig);
    }

    @NonNull
    @Override
    public Path createPath() {
        return AndroidGraphicFactory.INSTANCE.createPath();
    }

    @Override
    public PointTextContainer createPointTextContainer(Point xy, double horizontalOffset, double verticalOffset, Display display, int priority, String text, Paint paintFront, Paint paintBack, SymbolContainer symbolContainer, Position position, int maxTextWidth) {
        return AndroidGraphicFactory.INSTANCE.createPointTextContainer(xy, horizontalOffset, verticalOffset, display, priority, text, paintFront, paintBack, symbolContainer, position, maxTextWidth);
    }

    @Override
    public ResourceBitmap createResourceBitmap(InputStream inputStream, float scaleFactor, int width, int height, int percent, int hash) throws IOException {
        return AndroidGraphicFactory.INSTANCE.createResourceBitmap(inputStream, scaleFactor, width, height, percent, hash);
    }

    @Override
    public HillshadingBitmap createMonoBitmap(int width, int height, byte[] buffer, int padding, BoundingBox area, int color) {
        return AndroidGraphicFactory.INSTANCE.createMonoBitmap(width, height, buffer, padding, area, color);
    }

    @Override
    public TileBitmap createTileBitmap(InputStream inputStream, int tileSize, boolean isTransparent) {
        return AndroidGraphicFactory.INSTANCE.createTileBitmap(inputStream, tileSize, isTransparent);
    }

    @Override
    public TileBitmap createTileBitmap(int tileSize, boolean isTransparent) {
        return AndroidGraphicFactory.INSTANCE.createTileBitmap(tileSize, isTransparent);
    }

    @Override
    public ResourceBitmap renderSvg(InputStream inputStream, float scaleFactor, int width, int height, int percent, int hash) throws IOException {
        return AndroidGraphicFactory.INSTANCE.renderSvg(inputStream, scaleFactor, width, height, percent, hash);
    }

    /* End of default implementation for a factory methods */

    public static void clearResourceMemoryCache() {
        // Clears mapsforge's shared cache of decoded resource bitmaps, so later requests decode
        // them again.
        AndroidResourceBitmap.clearResourceBitmaps();
    }

    /**
     * Wraps an Android canvas in a BMapCanvas whose bitmap paint carries the threshold color
     * filter.
     */
    public static Canvas createGraphicContext(android.graphics.Canvas mCanvas) {
        return new BMapCanvas(mCanvas);
    }

    /**
     * Wrapping in a BitmapDrawable with the app's resources gives the bitmap the app's density
     * before mapsforge converts it.
     */
    public Bitmap convertToBitmap(@NonNull android.graphics.Bitmap bitmap) {
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(mApplication.getResources(), bitmap));
    }

    /**
     * Builds a repeating fill from a pattern number: the bitmap is as wide as the first row and as
     * tall as the row count, with '0' as white and any other character as black. For example
     * pattern 4 gives an 8×4 bitmap. A number outside 0 to 8 throws IndexOutOfBoundsException, and
     * a row longer than the first makes setPixel throw.
     */
    public Bitmap createPattern(int number) {

        // patterns() rebuilds the whole list on each call.
        String[] symbol = patterns().get(number);

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(symbol[0].length(), symbol.length, android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < symbol.length; ++i) {
            String row = symbol[i];
            System.out.println(row);
            for (int j = 0, len = row.length(); j < len; ++j) {
                if (row.charAt(j) == '0') {
                    bitmap.setPixel(j, i, android.graphics.Color.WHITE);
                    System.out.print("W");
                } else {
                    bitmap.setPixel(j, i, android.graphics.Color.BLACK);
                    System.out.print("B");
                }
            }
        }
        BitmapDrawable drawable = new BitmapDrawable(mApplication.getResources(), bitmap);
        // REPEAT on both axes makes drawing tile the small bitmap across the filled area instead
        // of stretching it.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return AndroidGraphicFactory.convertToBitmap(drawable);
    }

    /**
     * Patterns are addressed by list position, so entries must keep this order; the trailing
     * numbers mark each index. Every row must be as long as the first row.
     */
    private static ArrayList<String[]> patterns() {
        ArrayList<String[]> sr = new ArrayList<>();
        sr.add(new String[]{
                "01010101",
                "10101010"
        }); //0
        sr.add(new String[]{
                "10101010",
                "01010101"
        }); //1
        sr.add(new String[]{
                "11001100",
                "00110011"
        }); //2
        sr.add(new String[]{
                "00100010",
                "10001000"
        }); //3
        sr.add(new String[]{
                "01010101",
                "00000000",
                "10101010",
                "00000000"
        }); //4
        sr.add(new String[]{
                "01010101",
                "00000000",
                "00000000",
                "10101010",
                "00000000",
                "00000000"
        }); //5
        sr.add(new String[]{
                "00110011",
                "11001100"
        }); //6
        sr.add(new String[]{
                "00000000",
                "00011000",
                "00111100",
                "01111110",
                "00111100",
                "00011000",
                "00000000"
        }); //7
        // Sixteen columns by eight rows, so this pattern gives a 16×8 bitmap.
        sr.add(new String[]{
                "1100000000000000",
                "0011000000000000",
                "0000110000000000",
                "0000001100000000",
                "0000000011000000",
                "0000000000110000",
                "0000000000001100",
                "0000000000000011",
        }); //8

        return sr;
    }

}
