package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders percent numbers.  Integer values are rendered as whole percents,
 * so a value 11 will be rendered as "11%".  Float values are treated as
 * fractions.  Optionally, two decimal places can be shown.
 *
 */
public class PercentRenderer extends MetricRenderer
  {
  /**
   * Creates a percent renderer, optionally showing two decimal places.
   * @param show_2_decimal_places
   */
  public PercentRenderer(boolean show_2_decimal_places)
    {
    _show_2_decimal = show_2_decimal_places;
    }
  

  public PercentRenderer()
    {
    }

  /**
   * In CSV, whole percents are divided by 100. Example: 11 is rendered as 0.11.
   */
  protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
    if (context instanceof CsvContext)
      {
      if (_show_2_decimal)
        {
        if (metric instanceof Float || metric instanceof Double)
          {
          // prefer the 4 decimal float rendering so that inaccuracies are not introduced (i.e. 42.236% rendered as 0.4223 and not as 0.42)
          return DecimalRenderer.INSTANCE_4PLACES.render(metric, context);
          }
        return DecimalRenderer.INSTANCE_2PLACES.render(((Number)metric).floatValue() / 100.0F, context);
        }
      if (metric instanceof Float)
        {
        return DecimalRenderer.INSTANCE_2PLACES.render(metric, context);
        }
      return DecimalRenderer.INSTANCE_2PLACES.render(((Number)metric).floatValue() / 100.0F, context);
      }
    // In this mode every type is passed as a fraction to the two-digit formatter.
    if (_show_2_decimal)
      {
      return NumberUtil.formatFractionAsPercent2DecimalDigit(((Number)metric).floatValue());
      }
    if (metric instanceof Float)
      {
      return NumberUtil.formatFractionAsPercent(((Number)metric).floatValue());
      }
    // get here to use the percent from an integer
    return NumberUtil.formatIntegerAsPercent(((Number)metric).intValue());
    }


  protected Class getRequiredMetricType()
    {
    return Number.class;
    }

  
  private boolean _show_2_decimal = false;
  public static final PercentRenderer INSTANCE = new PercentRenderer(false);
  public static final PercentRenderer INSTANCE_2PLACES = new PercentRenderer(true);

  }
