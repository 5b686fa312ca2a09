/*
 * Formats Number metrics with a fixed number of fraction digits. The DecimalFormat pattern is
 * built once in the constructor and reused for every render, whatever the context. The no-argument
 * constructor uses zero places, and the one-argument form reads the leading-zero choice from
 * system properties.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

import java.text.DecimalFormat;

/**
 * A metric renderer that renders the decimal places, as specified at the time
 * of creation, and does not throw 'em away like floats/doubles do.
 *
 */
public class DecimalRenderer extends MetricRenderer
  {
  public DecimalRenderer()
    {
    this(0);
    }


  public DecimalRenderer(int places)
    {
    this(places, SystemProperties.getInstance().isShowLeadingZeroesEnabled());
    }


  public DecimalRenderer(int places, boolean decimal_leading_zero)
    {
    _number_places = places;
    StringBuffer format_string = null;
    // The "0." prefix keeps a zero before the point for values below one, while "#." drops it: 0.5
    // at one place renders "0.5" or ".5".
    if (decimal_leading_zero)
      {
      format_string = new StringBuffer("0.");
      }
    else
      {
      format_string = new StringBuffer("#.");
      }
    // Each '0' adds one fraction digit, padded with zeros, so two places give "0.00" and 3 renders
    // as "3.00".
    for (int count = 0; count < places; count++)
      {
      format_string.append('0');
      }
    _formatter = new DecimalFormat(format_string.toString());
    }


  protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
    // The context is ignored, so CSV, plain and report output all get identical text.
    return _formatter.format(metric);
    }


  public int getNumberPlaces()
    {
    return _number_places;
    }


  protected Class getRequiredMetricType()
    {
    return Number.class;
    }


  private int _number_places;
  private DecimalFormat _formatter;

  public static final DecimalRenderer INSTANCE_1PLACE = new DecimalRenderer(1);
  public static final DecimalRenderer INSTANCE_2PLACES = new DecimalRenderer(2);
  public static final DecimalRenderer INSTANCE_4PLACES = new DecimalRenderer(4);

  }
