/*
 * Stand-in for NAF's LiveSashForm (not served by any registry), written for this project from its
 * callers: an SWT SashForm that resizes its children while the sash is dragged and can draw a
 * frame around each child.
 */
package com.novocode.naf.swt.custom;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A SashForm that lays its children out live while a sash moves (SWT.SMOOTH). setChildBorder
 * gives a child a frame of a shadow style (SWT.SHADOW_*), drawn by the form around the child.
 */
public class LiveSashForm extends SashForm {

    public LiveSashForm(Composite parent, int style) {
        super(parent, style | SWT.SMOOTH);
        addPaintListener(e -> paintBorders(e.gc));
    }

    /** Draws a frame of the shadow style around the child; SWT.NONE (0) removes it. */
    public void setChildBorder(Control child, int style) {
        if (style == SWT.NONE) _borders.remove(child);
        else _borders.put(child, style);
        redraw();
    }

    private void paintBorders(GC gc) {
        for (Map.Entry<Control, Integer> entry : _borders.entrySet()) {
            Control child = entry.getKey();
            if (child.isDisposed() || !child.isVisible()) continue;
            Rectangle b = child.getBounds();
            boolean sunken = entry.getValue() == SWT.SHADOW_IN || entry.getValue() == SWT.SHADOW_ETCHED_IN;
            gc.setForeground(getDisplay().getSystemColor(sunken ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
            gc.drawRectangle(b.x - 1, b.y - 1, b.width + 1, b.height + 1);
        }
    }

    private final Map<Control, Integer> _borders = new LinkedHashMap<>();
}
