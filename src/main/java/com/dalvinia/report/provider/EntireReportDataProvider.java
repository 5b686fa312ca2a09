/*
 * Extends the section data provider with report-wide data: a header and a footer template name,
 * and links to file resources. registerFileResource registers a file with the resource manager and
 * stores the report's link for it under the file name. The two template names are added to the
 * saved properties after the superclass has written its own keys, and are read back the same way.
 * File registration uses the report and resource manager, so it needs the two-argument
 * constructor.
 */
package com.dalvinia.report.provider;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportResourceManager;
import com.dalvinia.util.PropertyMap;

import java.io.IOException;

/**
 * Data provider for the entire report
 *
 */
public class EntireReportDataProvider extends ReportSectionDataProvider
{
  /**
   * Empty constructor
   */
  public EntireReportDataProvider()
  {
  }

  /**
   * The report and resource manager are used only by registerFileResource; the empty constructor
   * leaves both null.
   */
  public EntireReportDataProvider(CompoundReport report, ReportResourceManager resource_manager)
  {
    _report = report;
    _resource_manager = resource_manager;
  }

  /**
   * Registers a file resource and adds a link to it under the file name.
   *
   * @param filename name of the file
   */
  public void registerFileResource(String filename)
  {
    String id = _resource_manager.registerResource(new FileResource(_report, filename));
    // The link is keyed by the file name itself, so registering the same file twice logs a
    // duplicate and keeps the newer link.
    addLink(filename, _report.getFileLink(id));
  }

  protected void saveProperties(PropertyMap props)
  {
    // The superclass writes its keys first; "HEADER" and "FOOTER" carry no kind prefix, so
    // loadProperties in the superclass does not sort them into any of its maps.
    super.saveProperties(props);
    props.setString(HEADER_TEMPLATE, _header_template);
    props.setString(FOOTER_TEMPLATE, _footer_template);
  }

  protected void loadProperties(PropertyMap props) throws IOException
  {
    // The superclass restores its maps and flags before the two template names are read.
    super.loadProperties(props);
    _header_template = props.getString(HEADER_TEMPLATE);
    _footer_template = props.getString(FOOTER_TEMPLATE);
  }

  private CompoundReport _report;
  private ReportResourceManager _resource_manager;
  private String _header_template;
  private String _footer_template;

  public String getHeaderTemplate()
  {
    return _header_template;
  }

  public void setHeaderTemplate(String header_template)
  {
    _header_template = header_template;
  }

  public String getFooterTemplate()
  {
    return _footer_template;
  }

  public void setFooterTemplate(String footer_template)
  {
    _footer_template = footer_template;
  }

  private static final String HEADER_TEMPLATE = "HEADER";

  private static final String FOOTER_TEMPLATE = "FOOTER";
}
