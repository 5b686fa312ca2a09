/*
 * Formats a Number metric as a byte count through NumberUtil.formatBytes for plain and report
 * contexts only; any other context gets null.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders a large number of bytes in the most appropriate SI scale
 * (B, kB, MB, GB, TB...)
 *
 */

public class BytesRenderer extends MetricRenderer
  {
  public BytesRenderer()
    {
    }


  protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
    if (context instanceof PlainContext)
      {
      // The number and its unit are joined by a Unicode non-breaking space in plain text, but by
      // the HTML entity in reports.
      return NumberUtil.formatBytes(((Number) metric).doubleValue(), "\u00A0");
      }
    else if (context instanceof ReportContext)
      {
      return NumberUtil.formatBytes(((Number) metric).doubleValue(), "&nbsp;");
      }
    return null;
    }


  protected Class getRequiredMetricType()
    {
    return Number.class;
    }


  public static final BytesRenderer INSTANCE = new BytesRenderer();

  }
