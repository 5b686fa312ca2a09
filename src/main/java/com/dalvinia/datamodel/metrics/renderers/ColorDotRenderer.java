/*
 * Draws a colored bullet in report output by placing the bullet character entity inside an HTML
 * font tag; other contexts render null.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders a HTML string colored dot using the color described by a string.
 *
 */
public class ColorDotRenderer extends MetricRenderer
  {
  protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
    if (context instanceof ReportContext)
      {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<font color=\"");
      // The metric's text goes into the color attribute as is, so "red" yields <font
      // color="red">&#149;</font>.
      buffer.append(metric.toString());
      buffer.append("\">&#149;</font>");
      return buffer.toString();
      }
    return null;
    }


  protected Class getRequiredMetricType()
    {
    return String.class;
    }
  
  public static final ColorDotRenderer INSTANCE = new ColorDotRenderer();
  }
