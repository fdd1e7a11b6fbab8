/*
 * Draws a debug text string at one point on a mapsforge graphic context as a white stroked outline
 * under a black bold fill, so the text stays readable on light or dark map areas. The two paints
 * come either from the static factories, sized by the display scale factor, or from the caller.
 * Nothing is drawn until setVisible(true) is called, because visibility starts false. The location
 * is kept in unscaled units and multiplied by the scale factor at each draw.
 */
package com.ralrevio.maps.mapsforge.view;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.GraphicContext;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.model.DisplayModel;

public class BMapDebugLabelDrawer {
    private static Paint createPaintFront(GraphicFactory gf, DisplayModel displayModel) {
        Paint paint = gf.createPaint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
        // Text size grows with the scale factor; a factor of 2 gives 50.
        paint.setTextSize(displayModel.getScaleFactor() * 25);
        return paint;
    }

    private static Paint createPaintBack(GraphicFactory gf, DisplayModel displayModel) {
        Paint paint = gf.createPaint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
        paint.setTextSize(displayModel.getScaleFactor() * 25);
        paint.setStrokeWidth(displayModel.getScaleFactor() * 2);
        // Stroke style paints only the outline of the glyphs, with a width of 2 times the scale
        // factor, so it forms a halo around the fill.
        paint.setStyle(Style.STROKE);
        return paint;
    }

    private final Paint paintFront;
    private final Paint paintBack;
    private final DisplayModel displayModel;
    /**
     * Unscaled position of the text; draw reads it directly, so it must be non-null while the
     * label is visible.
     */
    private Point location;
    private boolean visible;

    /** Create a simple drawer */
    public BMapDebugLabelDrawer(GraphicFactory gf, DisplayModel displayModel, Point location) {
        this.location = location;
        this.displayModel = displayModel;
        this.paintFront = createPaintFront(gf, displayModel);
        this.paintBack = createPaintBack(gf, displayModel);
    }

    /** Create drawer with special paint */
    public BMapDebugLabelDrawer(DisplayModel displayModel, Paint paintBack, Paint paintFront, Point location) {
        this.location = location;
        this.displayModel = displayModel;
        this.paintFront = paintFront;
        this.paintBack = paintBack;
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    public void draw(GraphicContext graphicContext, String str) {
        if (!visible)
            return;

        // For example, location (10, 20) with scale factor 1.5 gives (15, 30); fractions are
        // truncated by the int cast.
        int x = (int) (location.x * displayModel.getScaleFactor());
        int y = (int) (location.y * displayModel.getScaleFactor());
        // The outline is drawn first so the fill lands on top and covers the inner half of the
        // stroke; reversing the order would thin the black glyphs under the white outline.
        graphicContext.drawText(str, x, y, paintBack);
        graphicContext.drawText(str, x, y, paintFront);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
