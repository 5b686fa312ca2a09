/*
 * Hands out display colors in turn from a fixed palette of eleven and skips the one that matches
 * the background. It also maps between palette colors and their names through two parallel arrays
 * that share indexes. The rotation index and the background color are static, so all callers share
 * them.
 */
package com.aldelix.util;

import java.awt.Color;
import java.awt.SystemColor;

public class ColorFactory {

    public static Color getNextColor() {
        // The color is read before the index advances. After Pink at index 10 the index wraps to
        // 0, so the next call returns Red.
        Color color = _arrColor[_iIndex++];
        if (_iIndex == _arrColor.length) {
            _iIndex = 0;
        }

        //
        // we wrapped and are now using the background color,
        // we need to increment again
        //
        if (color.equals(_colorBackground)) {
            // The palette entries are all distinct, so at most one can equal the background, and
            // this recursion goes at most one level deep. With a white background, the turn that
            // would give White gives Orange.
            return getNextColor();
        }
        return color;
    }

    public static Color getColor(String strColorName) {
        for (int index = 0; index < _arrColorNames.length; index++) {
            // The match is exact and case-sensitive, and a name that is not in the palette gives
            // null.
            if (strColorName.compareTo(_arrColorNames[index]) == 0) {
                return _arrColor[index];
            }
        }
        return (Color) null;
    }

    public static String getColorName(Color color) {
        for (int index = 0; index < _arrColor.length; index++) {
            if (color.equals(_arrColor[index])) {
                return _arrColorNames[index];
            }
        }
        return (String) null;
    }

    public static Color[] getColors() {
        // The live array is returned, so writing into it changes what getNextColor and the lookups
        // return.
        return _arrColor;
    }

    public static String[] getColorNames() {
        return _arrColorNames;
    }

    private static Color[] _arrColor = {Color.red, Color.blue, Color.yellow,
                                        Color.white, Color.orange, Color.magenta,
                                        Color.green, Color.gray, Color.cyan,
                                        Color.black, Color.pink };
    private static String[] _arrColorNames = {"Red", "Blue", "Yellow",
                                        "White", "Orange", "Magenta",
                                        "Green", "Gray", "Cyan",
                                        "Black", "Pink" };

    public static void setBackgroundColor(Color color) {
        _colorBackground = color;
    }

    private static int _iIndex = 0;

    //
    // colors equal to the background are skipped,
    // they would effectively be invisible
    //
    private static Color _colorBackground = SystemColor.menu;


};
