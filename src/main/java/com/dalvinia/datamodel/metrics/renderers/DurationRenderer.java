/*
 * Turns a Number metric into duration text with DateUtil.toDurationString, using the format code
 * fixed at construction. Only plain and report contexts get text; others get null.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.DateUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders a duration as a string.
 *
 */
public class DurationRenderer extends MetricRenderer
  {
  /**
   * Creates a renderer of the specified format.
   * @param format
   * @see com.aldelix.util.DateUtil
   */
  public DurationRenderer(int format)
    {
    _format = format;
    }

  
  protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
    if (context instanceof PlainContext || context instanceof ReportContext)
      {
      // The value is read as a long, so a fraction is dropped: 1500.9 is treated as 1500.
      return DateUtil.toDurationString(((Number)metric).longValue(), _format);
      }
    return null;
    }


  protected Class getRequiredMetricType()
    {
    return Number.class;
    }


  /**
   * This field is protected so the detail renderer subclass can format each of its durations with
   * the same code.
   */
  protected int _format;
  public static final DurationRenderer INSTANCE_SHORT_MILLIS = new DurationRenderer(2);
  public static final DurationRenderer INSTANCE_MEDIUM = new DurationRenderer(3);
  public static final DurationRenderer INSTANCE_LONG = new DurationRenderer(1);
  
  }
