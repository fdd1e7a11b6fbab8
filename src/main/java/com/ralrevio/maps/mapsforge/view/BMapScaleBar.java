/*
 * Forwards its four constructor arguments unchanged to DefaultMapScaleBar and overrides nothing,
 * so all measuring and drawing come from mapsforge.
 */
package com.ralrevio.maps.mapsforge.view;

import android.support.annotation.NonNull;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;

/**
 * The map's scale bar. mapsforge's DefaultMapScaleBar already draws it as wanted (black bar with a
 * white outline, which stays readable on the monochrome screen), so this only names it for
 * MapsforgeView, which picks the single-unit mode through the inherited ScaleBarMode.
 */
public class BMapScaleBar extends DefaultMapScaleBar {

    public BMapScaleBar(@NonNull MapViewPosition mapViewPosition,
                        @NonNull MapViewDimension mapViewDimension,
                        @NonNull GraphicFactory graphicFactory,
                        @NonNull DisplayModel displayModel) {
        super(mapViewPosition, mapViewDimension, graphicFactory, displayModel);
    }
}
