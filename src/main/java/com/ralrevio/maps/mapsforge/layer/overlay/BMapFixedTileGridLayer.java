package com.ralrevio.maps.mapsforge.layer.overlay;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;

/**
 * A simple layer that renders a grid which is scaled to the screen. Can be useful
 * to test scale factor.
 */
public class BMapFixedTileGridLayer extends Layer {

	private final DisplayModel displayModel;
	private final Paint paintFront;
	private final Paint paintBack;

	/**
	 * The back line is twice as wide as the front line, so a white edge shows on each side of the
	 * blue line.
	 */
	private static Paint createPaintFront(GraphicFactory graphicFactory, DisplayModel displayModel) {
		Paint paint = graphicFactory.createPaint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(1 * displayModel.getScaleFactor());
		paint.setStyle(Style.STROKE);
		return paint;
	}

	private static Paint createPaintBack(GraphicFactory graphicFactory, DisplayModel displayModel) {
		Paint paint = graphicFactory.createPaint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2 * displayModel.getScaleFactor());
		paint.setStyle(Style.STROKE);
		return paint;
	}

	/**
	 * @param graphicFactory
	 *            the GraphicFactory to be used.
	 * @param displayModel
	 *            the displayModel to be used.
	 */
	public BMapFixedTileGridLayer(GraphicFactory graphicFactory, DisplayModel displayModel) {
		this.displayModel = displayModel;
		this.paintFront = createPaintFront(graphicFactory, displayModel);
		this.paintBack = createPaintBack(graphicFactory, displayModel);
	}

	/**
	 * @param paintBack
	 *            used as background for the lines.
	 * @param paintFront
	 *            used to draw the line itself.
	 */
	public BMapFixedTileGridLayer(DisplayModel displayModel, Paint paintBack, Paint paintFront) {
		this.displayModel = displayModel;
		this.paintFront = paintFront;
		this.paintBack = paintBack;
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation rotation) {
		if (zoomLevel < 4) {
			return;
		}
		// We use a 256 tile size as reference
		byte fixedZoomLevel = 8;

		// Tile indices are taken at a fixed zoom of 8, i.e. a 256×256 grid over the world,
		// whatever the current zoom.
		long left = MercatorProjection.longitudeToTileX(boundingBox.minLongitude, fixedZoomLevel);
		long top = MercatorProjection.latitudeToTileY(boundingBox.maxLatitude, fixedZoomLevel);
		long right = MercatorProjection.longitudeToTileX(boundingBox.maxLongitude, fixedZoomLevel);
		long bottom = MercatorProjection.latitudeToTileY(boundingBox.minLatitude, fixedZoomLevel);

		// Holds the size of the map in the requested zoom level
		long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

		/* We need the map size for the fixedZoomLevel tile */
		int fixedTileSize = (int) (mapSize >> 8);

		// Converts the grid tile index to canvas pixels at the current zoom. Example: zoom 10,
		// tile size 256 gives mapSize 262144, so fixedTileSize = 1024 px.
		int leftPx = (int) (MercatorProjection.tileToPixel(left, fixedTileSize) - topLeftPoint.x);
		int topPx = (int) (MercatorProjection.tileToPixel(top, fixedTileSize) - topLeftPoint.y);
		/* Add fixedTileSize to include the first tile on the screen */
		int rightPx = (int) (MercatorProjection.tileToPixel(right, fixedTileSize) - topLeftPoint.x + fixedTileSize);
		int bottomPx = (int) (MercatorProjection.tileToPixel(bottom, fixedTileSize) - topLeftPoint.y + fixedTileSize);

		// The white passes must run before the blue ones so the blue lines end up on top.
		for (int x = leftPx; x <= rightPx + 1; x += fixedTileSize) {
			canvas.drawLine(x, topPx, x, bottomPx, this.paintBack);
		}
		for (int y = topPx; y <= bottomPx + 1; y += fixedTileSize) {
			canvas.drawLine(leftPx, y, rightPx, y, this.paintBack);
		}
		for (int x = leftPx; x <= rightPx + 1; x += fixedTileSize) {
			canvas.drawLine(x, topPx, x, bottomPx, this.paintFront);
		}
		for (int y = topPx; y <= bottomPx + 1; y += fixedTileSize) {
			canvas.drawLine(leftPx, y, rightPx, y, this.paintFront);
		}

	}
}
