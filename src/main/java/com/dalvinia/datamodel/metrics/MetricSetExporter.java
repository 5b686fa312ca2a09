/*
 * Writes a tabular metric model as comma-separated text: one header line of column titles, then
 * one line per row, with each value rendered through the shared CSV rendering context. The file
 * overload opens and closes its own stream, while the stream overload only wraps and flushes.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.CsvContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Utility class for exporting a metric set to an OutputStream
 *
 */
public class MetricSetExporter
{
 public MetricSetExporter(MetricSetTabularModel model)
 {
  _model=model;
 }
 
 public void export(File file) throws IOException
 {
  FileOutputStream outstream = new FileOutputStream(file);
  try
  {
   export(outstream);
  }
  finally
  {
   // Closing in finally releases the file even when writing throws.
   outstream.close();
  }
 }

 public void export(OutputStream outstream) throws IOException
 {
  PrintWriter writer = new PrintWriter(outstream);
  export(writer);
  // The caller's stream is flushed but left open.
  writer.flush();
 }

 public void export(PrintWriter writer) throws IOException
 {
  int rows = _model.getNumberRows();
  int columns = _model.getNumberColumns();
  MetricRenderingContext context = CsvContext.INSTANCE;

  for (int col = 0; col < columns; col++)
  {
   if (col > 0)
   {
    // With the separator before every column but the first, three columns print as "a, b, c".
    writer.print(", ");
   }
   writer.print(_model.getColumnTitle(col, context));
  }
  writer.println();

  for (int row = 0; row < rows; row++)
  {
   for (int col = 0; col < columns; col++)
   {
    if (col > 0)
    {
     writer.print(", ");
    }
    String value = _model.getValue(row, col, context);
    writer.print(value);
   }
   writer.println();
  }
 }

 private MetricSetTabularModel _model;
}
