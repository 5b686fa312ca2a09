/*
 * Serves tabular data as a CSV download and picks the exporter by the provider's type at write
 * time.
 */
package com.dalvinia.report.builder;

import com.dalvinia.datamodel.CsvStatsExporter;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.Report2;

import java.io.OutputStream;

/**
 * Exports the requested tabular data as a CSV file.
 **/
public class ExportResource extends ReportResource
{
  public ExportResource(
    Report2 report, String id, TabularDataProvider provider)
  {
    super(report, id);
    _provider = provider;
  }

  public String getMimeType()
  {
    return "text/csv";
  }

  public void writeContent(OutputStream outstream) throws Exception
  {
    // Metric-set models get their own exporter; any other provider goes through the generic CSV
    // stats exporter.
    if ( _provider instanceof MetricSetTabularModel ) {
      MetricSetExporter exporter =
        new MetricSetExporter((MetricSetTabularModel) _provider );
      exporter.export(outstream);
    }
    else {
      CsvStatsExporter csv_exporter = new CsvStatsExporter(_provider);
      csv_exporter.export(outstream);
    }
  }

  /**
   * Two exports are equal only when they wrap the very same provider object, matching the identity
   * hash below.
   */
  public boolean equals(Object obj)
  {
    if ( (obj instanceof ExportResource) &&
         (((ExportResource)obj)._provider == _provider) ) {
      return true;
    }
    return false;
  }

  public int hashCode()
  {
    return System.identityHashCode(_provider);
  }

  private TabularDataProvider _provider;
}
