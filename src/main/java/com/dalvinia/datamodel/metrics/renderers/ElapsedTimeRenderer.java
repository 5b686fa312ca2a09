package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.DateUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders an elapsed time as a pretty string.
 *
 */
public class ElapsedTimeRenderer extends MetricRenderer
  {
  /**
   * Creates a renderer of the specified format.
   * @param format
   * @see com.aldelix.util.DateUtil
   */
  public ElapsedTimeRenderer(int format)
    {
    _format = format;
    }

  
  /**
   * longValue() drops any fraction of the value. Contexts other than plain and report get null.
   */
  protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
    if (context instanceof PlainContext || context instanceof ReportContext)
      {
      return DateUtil.toElapsedTimeString(((Number)metric).longValue(), _format);
      }
    return null;
    }


  protected Class getRequiredMetricType()
    {
    return Number.class;
    }


  protected int _format;
  public static final ElapsedTimeRenderer INSTANCE = new ElapsedTimeRenderer(1);
  }
