/*
 * Stand-in for NAF's FramedComposite (not served by any registry), written for this project from
 * its callers: a composite that draws a shadowed frame around its children.
 */
package com.novocode.naf.swt.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A composite with a frame. The style's shadow bits (SWT.SHADOW_IN, SHADOW_OUT, SHADOW_ETCHED_IN,
 * SHADOW_ETCHED_OUT) choose how the frame is drawn; the children are laid out inside it.
 */
public class FramedComposite extends Composite {

    private static final int FRAME = 2;

    public FramedComposite(Composite parent, int style) {
        super(parent, style & ~(SWT.SHADOW_IN | SWT.SHADOW_OUT | SWT.SHADOW_ETCHED_IN | SWT.SHADOW_ETCHED_OUT));
        _shadow = style & (SWT.SHADOW_IN | SWT.SHADOW_OUT | SWT.SHADOW_ETCHED_IN | SWT.SHADOW_ETCHED_OUT);
        if (_shadow == 0) _shadow = SWT.SHADOW_ETCHED_IN;
        addPaintListener(e -> paintFrame(e.gc));
    }

    @Override
    public Rectangle getClientArea() {
        Rectangle area = super.getClientArea();
        return new Rectangle(area.x + FRAME, area.y + FRAME,
            Math.max(0, area.width - 2 * FRAME), Math.max(0, area.height - 2 * FRAME));
    }

    @Override
    public Rectangle computeTrim(int x, int y, int width, int height) {
        Rectangle trim = super.computeTrim(x, y, width, height);
        return new Rectangle(trim.x - FRAME, trim.y - FRAME, trim.width + 2 * FRAME, trim.height + 2 * FRAME);
    }

    private void paintFrame(GC gc) {
        Rectangle area = super.getClientArea();
        if (area.width < 2 || area.height < 2) return;
        Display display = getDisplay();
        boolean sunken = _shadow == SWT.SHADOW_IN || _shadow == SWT.SHADOW_ETCHED_IN;
        int dark = SWT.COLOR_WIDGET_NORMAL_SHADOW;
        int light = SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW;
        int outer_top = sunken ? dark : light;
        int outer_bottom = sunken ? light : dark;
        drawBox(gc, display, area.x, area.y, area.width - 1, area.height - 1, outer_top, outer_bottom);
        if (_shadow == SWT.SHADOW_ETCHED_IN || _shadow == SWT.SHADOW_ETCHED_OUT)
            drawBox(gc, display, area.x + 1, area.y + 1, area.width - 3, area.height - 3, outer_bottom, outer_top);
    }

    private static void drawBox(GC gc, Display display, int x, int y, int w, int h, int top_left, int bottom_right) {
        gc.setForeground(display.getSystemColor(top_left));
        gc.drawLine(x, y, x + w, y);
        gc.drawLine(x, y, x, y + h);
        gc.setForeground(display.getSystemColor(bottom_right));
        gc.drawLine(x + w, y, x + w, y + h);
        gc.drawLine(x, y + h, x + w, y + h);
    }

    private int _shadow;
}
