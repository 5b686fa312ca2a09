/*
 * Shared helpers for report actions that map the report-id request parameter to a report and write
 * it into a URL.
 */
package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;

import java.util.Properties;

public abstract class ReportAction
{
  /**
   * Any failure, such as a missing or non-numeric id, yields null.
   */
  public static Report2 getReport(Properties params)
  {
    try {
      int id = Integer.parseInt(params.getProperty( ReportManager.REPORT_ID_PARAM));
      return ReportManager.getInstance().getReport(id);
    }
    catch (Exception e) {
    }

    return null;
  }

  protected static void buildURL(StringBuffer buffer, Report2 report)
  {
    buffer.append(ReportManager.getBaseURL());
    buffer.append("?");
    buffer.append(ReportManager.REPORT_ID_PARAM);
    buffer.append("=");
    // With no report, the parameter is left with an empty value.
    if ( report != null ) {
      buffer.append(report.getId());
    }
  }
}
