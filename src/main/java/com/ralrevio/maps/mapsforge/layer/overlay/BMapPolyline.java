package com.ralrevio.maps.mapsforge.layer.overlay;

import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;

import java.util.List;
import java.util.ListIterator;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

/**
 * A polyline consists of a list of <code>GeoLocation</code> objects and a
 * paint object which defines the visual appearance of the line.
 */
public class BMapPolyline extends Layer {

	/**
	 * @param geoLocations
	 *            the points of the polyline.
	 * @param paintStroke
	 *            the paint that should be used to stroke this polyline. It may not
	 *            be null.
	 * @param graphicFactory
	 *            the graphic factory that should be used to create the polyline
	 *            paths.
	 */
	public BMapPolyline(List<GeoLocation> geoLocations, Paint paintStroke, GraphicFactory graphicFactory) {
		// keepAligned defaults to false.
		this(geoLocations, paintStroke, graphicFactory, false);
	}

	/**
	 * @param geoLocations
	 *            the points of the polyline.
	 * @param paintStroke
	 *            the paint that should be used to stroke this polyline. It may not
	 *            be null.
	 * @param graphicFactory
	 *            the graphic factory that should be used to create the polyline
	 *            paths.
	 * @param keepAligned
	 *            Whether a BitmapShaderShift should centre the bitmap on the
	 *            current screen
	 */
	public BMapPolyline(List<GeoLocation> geoLocations, Paint paintStroke, GraphicFactory graphicFactory,
			boolean keepAligned) {
		this.geoLocations = geoLocations;
		this.keepAligned = keepAligned;
		this.paintStroke = paintStroke;
		this.graphicFactory = graphicFactory;
	}

	/** Maximum length - if set, the polyline drawn from the last point is cut after exceeding this length */
	public synchronized void setMaxLength(@Nullable Distance maxLength) {
		this.maxLength = maxLength;
	}

	public synchronized Distance getMaxLength() {
		return maxLength;
	}

	/**
	 * The polyline is built from the last point backwards, so maxLength trims the oldest points
	 * and keeps the part nearest the newest one.
	 */
	@Override public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, 
	                                        Rotation rotation) {
		// A null list or null paint draws nothing. A single point gives a path with only a moveTo.
		if (this.geoLocations == null || geoLocations.isEmpty() || this.paintStroke == null) {
			return;
		}
		
		ListIterator<GeoLocation> it = geoLocations.listIterator(geoLocations.size());
		if (!it.hasPrevious()) {
			return;
		}
		if (autoWidth) {
		    // The width is written into paintStroke itself, so it stays set after this draw.
		    this.paintStroke.setStrokeWidth(polylineWidthAtZoom(zoomLevel));
		}
		GeoLocation previousGeoLocation = it.previous();
		double distance = 0;
		// displayModel comes from Layer and must be set before draw is called.
		long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
		float startX = (float) (MercatorProjection.longitudeToPixelX(previousGeoLocation.getLonDeg(), mapSize)
				- topLeftPoint.x);
		float startY = (float) (MercatorProjection.latitudeToPixelY(previousGeoLocation.getLatDeg(), mapSize)
				- topLeftPoint.y);
		Path polyline = this.graphicFactory.createPath();
		polyline.moveTo(startX, startY);
		while (it.hasPrevious()) {
			GeoLocation geoLocation = it.previous();
			float currentX = (float) (MercatorProjection.longitudeToPixelX(geoLocation.getLonDeg(), mapSize) - topLeftPoint.x);
			float currentY = (float) (MercatorProjection.latitudeToPixelY(geoLocation.getLatDeg(), mapSize) - topLeftPoint.y);
			polyline.lineTo(currentX, currentY);
			// Distance is added after lineTo, so the segment that crosses maxLength is still
			// drawn. Example: maxLength 100 m with segments of 60 m and 60 m draws 120 m.
			if (maxLength != null) {
				distance += geoLocation.distanceToM(previousGeoLocation);
				if (distance > maxLength.asMeters()) {
					break;
				}
			}
			previousGeoLocation = geoLocation;
		}
		if (keepAligned) {
			// shift the bitmap with the map so it does not move
			this.paintStroke.setBitmapShaderShift(topLeftPoint);
		}
		canvas.drawPath(polyline, this.paintStroke);
	}

	/**
	 * Returns the list passed to the constructor, not a copy. Unlike the other accessors, it is
	 * not synchronized.
	 */
	public List<GeoLocation> getGeoLocations() {
		return geoLocations;
	}

	public synchronized Paint getPaintStroke() {
		return paintStroke;
	}

	/**
	 * @param paintStroke
	 *            the paint that should be used to stroke this polyline. It may not
	 *            be null.
	 */
	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	public synchronized void setAutoWidth(boolean autoWidth) {
		this.autoWidth = autoWidth;
	}

	/**
	 * Widths: zoom ≤ 8 gives 6, 9–12 gives 7, 13 gives 8, 14 and above gives 10.
	 */
	private static float polylineWidthAtZoom(byte zoom) {
		if (zoom <= 8) return 6f;
		if (zoom <= 12) return 7f;
		if (zoom <= 13) return 8f;
		return 10f;
	}
	
	private final GraphicFactory graphicFactory;
	private final List<GeoLocation> geoLocations;
	private final boolean keepAligned;

	private Paint paintStroke;
	@Nullable
	private Distance       maxLength;
	private boolean autoWidth;
}
