package com.dalvinia.plugin.wpicore.chart;

import com.dalvinia.chart.WpiChartFactory;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class Charting {
  /**
   * @param the_enum index into the default chart colors
   * @return graphics.Color that represents the default chart color at the_enum
   */
  public static Color convertDefaultChartSWTColor(final int the_enum) {
    if (SWT_COLORS == null) {
      SWT_COLORS = new ArrayList<Color>();
      for (int index = 0; index < getDefaultChartRgbs().length; ++index) {
        SWT_COLORS.add(index, null);
      }
    }
    final int slot = the_enum % SWT_COLORS.size();
    if (SWT_COLORS.get(slot) == null || SWT_COLORS.get(slot).isDisposed()) {
      SWT_COLORS.set(slot, new Color(Display.getDefault(), convertDefaultChartColor(the_enum)));
    }
    return SWT_COLORS.get(slot);
  }

  /**
   * @param the_enum see convertDefaultChartSWTColor(int)
   * @return RGB that represents the default chart color at the_enum (wrapping around)
   */
  public static RGB convertDefaultChartColor(final int the_enum) {
    RGB[] colors = getDefaultChartRgbs();
    return colors[the_enum % colors.length];
  }

  /**
   * @return RGBs for the java.awt.Colors on the default sequence of chart colors.
   */
  private static synchronized RGB[] getDefaultChartRgbs() {
    RGB[] rgbs = null;
    if (COLORS != null) {
      rgbs = COLORS.get();
    }
    if (rgbs == null) {
      // Convert the default chart colors into SWT RGBs
      final java.awt.Color[] awt_colors = WpiChartFactory.getDefaultColorList();
      rgbs = new RGB[awt_colors.length];
      // copy the color.RGB values
      for (int index = rgbs.length - 1; index >= 0; --index) {
        final java.awt.Color color = awt_colors[index];
        rgbs[index] = new RGB(color.getRed(), color.getGreen(), color.getBlue());
      }
      COLORS = new SoftReference<RGB[]>(rgbs);
    }
    return rgbs;
  }

  /**
   * @param color to convert
   * @return awt.Color-equivalent of the given color.
   */
  public static java.awt.Color convertColor(Color color) {
    return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
  }

  /**
   * @param color to convert
   * @return awt.Color-equivalent of the given color. The color given IS DISPOSED.
   */
  public static java.awt.Color convertAndDispose(Color color) {
    try {
      return convertColor(color);
    } finally {
      color.dispose();
    }
  }

  // Cached list of default chart colors
  private static Reference<RGB[]> COLORS = null;

  // SWT_COLORS for each of the COLORS
  private static ArrayList<Color> SWT_COLORS = null;
}
