/*
 * Holds one chart marker as package-visible fields: its label, value, color, whether it sits on
 * the y axis, and which y axis index.
 */
package com.dalvinia.chart;

import java.awt.Color;

public class MarkerDescriptor
{
  public MarkerDescriptor( String description, Number value, Color color, boolean y_axis, int yaxis_index )
  {
    _description = description;
    _value = value;
    _color = color;
    _y_axis = y_axis;
    _yaxis_index = yaxis_index;
  }
  
  String _description;
  Number _value;
  Color _color;
  boolean _y_axis = true;
  int _yaxis_index;
}
