/*
 * Maps each colouring state of a field row to ColorCache indexes for background and foreground. A
 * negative index means no colour, and the getters then return null, so callers use their own
 * default.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.plugin.wpicore.ColorCache;

import org.eclipse.swt.graphics.Color;

public enum FieldColorState {

    /**
     * The first argument is the background index and the second the foreground index; Auto sets
     * only a foreground and Unconfigured sets neither.
     */
    User(7, -1),
    Auto(-1, 9),
    Conflict(6, -1),
    Both(8, -1),
    Unconfigured(-1, -1);

    private final int _background;
    private final int _foreground;

    FieldColorState(int background, int foreground) {
        _background = background;
        _foreground = foreground;
    }

    public Color getBackgroundColor() {
        if (_background >= 0)
            return ColorCache.getColor(_background);
        return null;
    }
    public Color getForegroundColor() {
        if (_foreground >= 0)
            return ColorCache.getColor(_foreground);
        return null;
    }
}
