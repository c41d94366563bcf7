package com.common.server;

import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer3D;

/**
 * 3D bar renderer that gives each bar (category column) its own paint, taken in turn from the
 * given paints.
 */
public class CustomRenderer extends BarRenderer3D {
    private static final long serialVersionUID = 1L;

    private final Paint[] paints;

    public CustomRenderer(Paint[] paints) {
        this.paints = paints;
    }

    @Override
    public Paint getItemPaint(int row, int column) {
        if (paints == null || paints.length == 0)
            return super.getItemPaint(row, column);
        return paints[column % paints.length];
    }
}
