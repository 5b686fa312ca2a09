package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.report.builder.CompoundReport;

/**
 * Provides additional context for rendering text to a report.  This is used
 * primarily so that hyperlinks can be rendered into the report -- simply
 * rendering the table, which is a conversion from an object to a string
 * cannot create the link.  Instead, it needs to know where the table is being
 * rendered so it can reference it while setting it up.  This behavior shouldn't
 * be done during the rendering process, as it should return a fully built 
 * string as the result, but can be done during the setup.
 *
 */
public class ReportContext extends MetricRenderingContext
  {
  public ReportContext(CompoundReport report)
    {
    _report = report;
    }
  
  /**
   * Takes the report from the given context but sets its own in-table flag.
   */
  public ReportContext(ReportContext context, boolean is_in_table)
    {
    _report = context.getReport();
    _in_table = is_in_table;
    }

  public CompoundReport getReport()
    {
    return _report;
    } 
  
  public boolean isInTable()
    {
    return _in_table;
    }
  
  /**
   * Defaults to true, so a context built from a report alone counts as being inside a table.
   */
  private boolean _in_table = true;
  private CompoundReport _report;
  }
