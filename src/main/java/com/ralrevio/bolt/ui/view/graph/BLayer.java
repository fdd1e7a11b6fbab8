/*
 * Base for anything BGraphView draws; draw receives the view, the canvas and the data-to-pixel
 * matrix.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

public abstract class BLayer {

    public abstract void draw(@NonNull BGraphView graphView, @NonNull Canvas canvas, @NonNull Matrix matrix);

}
