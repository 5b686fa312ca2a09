/*
 * Holds a report, a command and an optional parameter read from request parameters, and builds the
 * action URL that carries the same values.
 */
package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;

import java.util.Properties;

public class GuiPassthroughAction
{
  private static final String COMMAND_PARAM = "command";
  private static final String PARAM_PARAM = "param";
  public static final String ACTION_PATH = "action";
  public static final String COMMAND_HELP = "help";

  public GuiPassthroughAction(
    Report2 report, String command, String param)
  {
    _report = report;
    _command = command;
    _param = param;
  }

  public Report2 getReport()
  {
    return _report;
  }

  public String getCommand()
  {
    return _command;
  }

  public String getParam()
  {
    return _param;
  }

  /**
   * Reads the "command" and "param" properties, and either may be null when absent.
   */
  public static GuiPassthroughAction createAction(
    Report2 report, Properties params)
  {
    String command = params.getProperty(COMMAND_PARAM);
    String param = params.getProperty(PARAM_PARAM);
    return new GuiPassthroughAction( report, command, param );
  }

  /**
   * Builds the base URL plus "action?", then the report id pair when a report is given, then the
   * command and, if present, the param, with all values appended as given. For report id 7,
   * command "help" and no param, the tail is "action?", then REPORT_ID_PARAM, then
   * "=7&command=help".
   */
  protected static String buildURL(
    Report2 report, String command, String param)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(ReportManager.getBaseURL());
    buffer.append(ACTION_PATH);
    buffer.append("?");
    if ( report != null ) {
      buffer.append(ReportManager.REPORT_ID_PARAM);
      buffer.append("=");
      buffer.append(report.getId());
      buffer.append("&");
    }
    buffer.append(COMMAND_PARAM);
    buffer.append("=");
    buffer.append(command);

    if ( param != null ) {
      buffer.append("&");
      buffer.append(PARAM_PARAM);
      buffer.append("=");
      buffer.append(param);
    }
    
    return buffer.toString();
  }

  private Report2 _report;
  private String _command;
  private String _param;
}
