/*
 * Line chart that draws each item with its own renderer: a dot renderer for scatter items, or a
 * line renderer otherwise. Axis labels come from the chart descriptor, falling back to item names.
 */
package com.dalvinia.chart;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

public class SimpleChart
  extends LineChart
{
  public SimpleChart( ChartDescriptor chart_descriptor, ChartItemDescriptor[] items )
  {
    super( chart_descriptor, items );
  }

  public SimpleChart( ChartDescriptor chart_descriptor, List<ChartItemDescriptor> items )
  {
    // The list form is copied into an array of the same size so that both constructors reach the
    // same base constructor.
    super( chart_descriptor, items.toArray( new ChartItemDescriptor[ items.size() ] ) );
  }
  
  @Override
  protected String getAxisLabel( int axis_index )
  {
    ArrayList<ChartAxisDescriptor> axes = _chart_descriptor.getAxes();
    // With, say, two axis descriptors, axis indexes 0 and 1 use their labels, while index 2 takes
    // the name of the first item whose _axis is 2, or null if there is none.
    if( axes.size() > axis_index )
    {
      ChartAxisDescriptor axis_descriptor = axes.get(axis_index);
      return axis_descriptor.getLabel();
    }
    else
    {
      // No axis descriptor for this axis: pull the title from the item descriptors.
      for( int i = 0; i<_item.length; i++ )
      {
        if( _item[i]._axis == axis_index )
        {
          return _item[i]._name;
        }
      }
    }
    return null;
  }
  
  @Override
  protected XYItemRenderer createRenderer( int item_index )
  {
    XYItemRenderer renderer;
    if( _item[item_index]._scatter_chart )
    {
      renderer = new XYDotRenderer();
    }
    else
    {
      StandardXYItemRenderer line_renderer = new StandardXYItemRenderer();
      line_renderer.setBaseShapesVisible(_item[item_index]._plot_shapes);
      renderer = line_renderer;
    }
    // Only series 0 is styled; a null color or stroke leaves the renderer default in place.
    if (_item[item_index]._color != null)
    {
      renderer.setSeriesPaint(0, _item[item_index]._color);
    }
    if (_item[item_index]._stroke != null)
    {
      renderer.setSeriesStroke(0, _item[item_index]._stroke);
    }
    return renderer;
  }

}
