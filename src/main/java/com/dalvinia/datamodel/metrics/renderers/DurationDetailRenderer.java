package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.DateUtil;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders duration detail metrics.  It's a shell of an extension of the regular 
 * DurationRenderer, but keeps this stuff in a nice OO place.
 * 
 */
public class DurationDetailRenderer extends DurationRenderer
  {
  /**
   * @param format
   */
  public DurationDetailRenderer(int format)
    {
    super(format);
    }

  /*
   * (non-Javadoc)
   * 
   * @see com.dalvinia.datamodel.metrics.MetricRenderer#performTypesafeRender(java.lang.Object,
   *      com.dalvinia.datamodel.metrics.MetricRenderingContext)
   */
  protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
    boolean surround_with_quotes = false;
    if (context instanceof CsvContext)
      {
      surround_with_quotes = true;
      }

    boolean first = true;
    StringBuffer buffer = new StringBuffer();

    if (surround_with_quotes)
      {
      // this is a kludge since delimeters inside quoted fields usually break
      // CSV readers, but at least it's a better alternative than newlines.
      buffer.append("\"[");
      }
    DurationDetailMetric duration_detail = (DurationDetailMetric) metric;
    for(int count = 0; count < duration_detail.getNumberDetails(); count++)
      {
      if (!first)
        {
        if (surround_with_quotes)
          {
          buffer.append(",");
          }
        else
          {
          buffer.append(", ");
          }
        }
      else
        {
        first = false;
        }
      if (surround_with_quotes)
        {
        buffer.append(duration_detail.getDuration(count));
        }
      else
        {
        buffer.append(DateUtil.toDurationString(duration_detail.getDuration(count), _format));
        }
      }
    if (surround_with_quotes)
      {
      buffer.append("]\"");
      }
    return buffer.toString();
    }

  /*
   * (non-Javadoc)
   * 
   * @see com.dalvinia.datamodel.metrics.MetricRenderer#getRequiredMetricType()
   */
  protected Class getRequiredMetricType()
    {
    return DurationDetailMetric.class;
    }

  public static final DurationDetailRenderer INSTANCE = new DurationDetailRenderer(2);
  }
