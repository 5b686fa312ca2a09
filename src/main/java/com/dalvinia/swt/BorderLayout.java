package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out the children of a composite at its four edges and in its centre. The region of a child
 * is its layout data (NORTH, SOUTH, EAST, WEST or CENTER); a child without one goes in the centre.
 * North and south children take the whole width, east and west children the height left between
 * them, and the centre takes what remains. The gaps separate neighbouring regions.
 */
public class BorderLayout extends Layout {

    public static final String NORTH = "North";
    public static final String SOUTH = "South";
    public static final String EAST = "East";
    public static final String WEST = "West";
    public static final String CENTER = "Center";

    public BorderLayout() {
        this(0, 0);
    }

    public BorderLayout(int hgap, int vgap) {
        _hgap = hgap;
        _vgap = vgap;
    }

    public void setHgap(int hgap) {
        _hgap = hgap;
    }

    public void setVgap(int vgap) {
        _vgap = vgap;
    }

    /** Margins of the composite's area: width on the left and right, height on the top and bottom. */
    public void setInsets(int width, int height) {
        setInsets(height, width, height, width);
    }

    /** Margins of the composite's area, in the order of java.awt.Insets. */
    public void setInsets(int top, int left, int bottom, int right) {
        _top = top;
        _left = left;
        _bottom = bottom;
        _right = right;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        Control[] regions = regions(composite);
        Point north = size(regions[0], wHint, flushCache);
        Point south = size(regions[1], wHint, flushCache);
        Point east = size(regions[2], SWT.DEFAULT, flushCache);
        Point west = size(regions[3], SWT.DEFAULT, flushCache);
        Point center = size(regions[4], SWT.DEFAULT, flushCache);

        int middle_width = west.x + gap(regions[3], _hgap) + center.x + gap(regions[2], _hgap) + east.x;
        int width = Math.max(middle_width, Math.max(north.x, south.x));
        int height = north.y + gap(regions[0], _vgap) + Math.max(center.y, Math.max(east.y, west.y))
            + gap(regions[1], _vgap) + south.y;
        width += _left + _right;
        height += _top + _bottom;
        if (wHint != SWT.DEFAULT) width = wHint;
        if (hHint != SWT.DEFAULT) height = hHint;
        return new Point(width, height);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Control[] regions = regions(composite);
        Rectangle client = composite.getClientArea();
        Rectangle area = new Rectangle(client.x + _left, client.y + _top,
            Math.max(0, client.width - _left - _right), Math.max(0, client.height - _top - _bottom));
        int top = area.y;
        int bottom = area.y + area.height;
        int left = area.x;
        int right = area.x + area.width;

        if (regions[0] != null) {
            int height = size(regions[0], area.width, flushCache).y;
            regions[0].setBounds(left, top, area.width, height);
            top += height + _vgap;
        }
        if (regions[1] != null) {
            int height = size(regions[1], area.width, flushCache).y;
            regions[1].setBounds(left, bottom - height, area.width, height);
            bottom -= height + _vgap;
        }
        int middle_height = Math.max(0, bottom - top);
        if (regions[3] != null) {
            int width = size(regions[3], SWT.DEFAULT, flushCache).x;
            regions[3].setBounds(left, top, width, middle_height);
            left += width + _hgap;
        }
        if (regions[2] != null) {
            int width = size(regions[2], SWT.DEFAULT, flushCache).x;
            regions[2].setBounds(right - width, top, width, middle_height);
            right -= width + _hgap;
        }
        if (regions[4] != null)
            regions[4].setBounds(left, top, Math.max(0, right - left), middle_height);
    }

    /** The children by region: north, south, east, west, center (the last child of a region wins). */
    private static Control[] regions(Composite composite) {
        Control[] regions = new Control[5];
        for (Control child : composite.getChildren()) {
            Object data = child.getLayoutData();
            if (NORTH.equals(data)) regions[0] = child;
            else if (SOUTH.equals(data)) regions[1] = child;
            else if (EAST.equals(data)) regions[2] = child;
            else if (WEST.equals(data)) regions[3] = child;
            else regions[4] = child;
        }
        return regions;
    }

    private static Point size(Control control, int wHint, boolean flushCache) {
        if (control == null) return new Point(0, 0);
        return control.computeSize(wHint, SWT.DEFAULT, flushCache);
    }

    private static int gap(Control control, int gap) {
        return control == null ? 0 : gap;
    }

    private int _hgap;
    private int _vgap;
    private int _top, _left, _bottom, _right;
}
