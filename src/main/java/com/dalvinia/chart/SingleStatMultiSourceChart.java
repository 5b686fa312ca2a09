/*
 * Line chart where axis labels come only from the chart descriptor and every item uses a plain
 * line renderer in the item's color.
 */
package com.dalvinia.chart;

import java.awt.Color;
import java.util.ArrayList;

import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * Special case for charts that show a single summary metric from multiple sources.
 */
public class SingleStatMultiSourceChart
  extends LineChart
{
  public SingleStatMultiSourceChart( ChartDescriptor chart_descriptor, ChartItemDescriptor[] items )
  {
    super( chart_descriptor, items );
  }

  @Override
  protected String getAxisLabel( int axis_index )
  {
    ArrayList<ChartAxisDescriptor> axes = _chart_descriptor.getAxes();
    if( axes.size() > axis_index )
    {
      ChartAxisDescriptor axis_descriptor = axes.get(axis_index);
      return axis_descriptor.getLabel();
    }
    // Unlike the simple chart, an axis with no descriptor gets no label rather than an item name.
    return null;
  }
  
  @Override
  protected XYItemRenderer createRenderer( int item_index )
  {
    StandardXYItemRenderer renderer = new StandardXYItemRenderer();
    renderer.setPlotImages(false);
    Color color = _item[item_index]._color;
    // setPaint applies one paint to all series of this renderer; a null color keeps the default.
    if( color != null ) renderer.setPaint( color );
    return renderer;
  }
}
