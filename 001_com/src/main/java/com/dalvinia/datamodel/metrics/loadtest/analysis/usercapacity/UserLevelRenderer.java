/*
 * Renders a UserLevel metric as text for a display context. Plain and report contexts format
 * numbers with NumberUtil, while CSV writes the raw ints wrapped in double quotes. A range shows
 * as its minimum and maximum joined by a dash; an exact level shows its base value.
 * UserLevel.toString renders through the shared INSTANCE in the plain context.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

/**
 * Renders a UserLevel in plain, report and CSV contexts.
 */
public class UserLevelRenderer extends MetricRenderer
{
  protected String performTypesafeRender(Object metric,
                     MetricRenderingContext context)
  {
    UserLevel user_level = (UserLevel)metric;

    if (context instanceof PlainContext || context instanceof ReportContext)
    {
      // A level is a range only when its minimum is set (not below zero), so an exact level goes
      // to getValue.
      if (user_level.isRange())
      {
        return NumberUtil.formatInteger(user_level.getMinimum()) + "-" +
          NumberUtil.formatInteger(user_level.getMaximum());
      }
      else return NumberUtil.formatInteger(user_level.getValue());
    }
    else if (context instanceof CsvContext)
    {
      String result;

      if (user_level.isRange())
      {
        // Unformatted here, so a range of 30 to 70 becomes "30-70" with the quotes added below.
        result = user_level.getMinimum() + "-" + user_level.getMaximum();
      }
      else result = user_level.getValue().toString();

      return "\"" + result + "\"";
    }

    // Contexts that are neither plain, report nor CSV get null.
    return null;
  }

  protected Class getRequiredMetricType() { return UserLevel.class; }

  public static final UserLevelRenderer INSTANCE = new UserLevelRenderer();
}
