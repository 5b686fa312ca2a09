/*
 * Writes a tabular provider as comma-separated text: a header line of column titles, then one line
 * per row, with ", " between fields. Text columns are quoted with embedded quotes doubled. Numeric
 * columns have their commas removed so that grouping separators do not split a field. The File and
 * OutputStream overloads wrap the PrintWriter overload and turn its swallowed write errors into an
 * IOException.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class CsvStatsExporter
  {
    private TabularDataProvider _provider;

    public CsvStatsExporter(TabularDataProvider provider)
      {
        _provider = provider;
      }


    public void export(final File file) throws IOException
      {
        PrintWriter csv_out = new PrintWriter(file);
        export(csv_out);
        // The writer is closed before checkError so that errors raised while flushing on close are
        // reported too.
        csv_out.close();
        if (csv_out.checkError())
            throw new IOException("Error writing CSV output");
      }



    public void export(OutputStream outstream) throws IOException
      {
        PrintWriter csv_out = new PrintWriter(outstream);
        export(csv_out);
        // Flushed but not closed, so the caller keeps ownership of the stream.
        csv_out.flush();
        if (csv_out.checkError())
            throw new IOException("Error writing CSV output");
      }



    public void export(PrintWriter csv_out)
      {
        final int rows = _provider.getNumberRows();
        final int columns = _provider.getNumberColumns();

        boolean[] is_numeric = new boolean[columns];

        // Looked up once per column rather than once for every cell.
        for (int col = 0; col < columns; col++)
            is_numeric[col] = _provider.isColumnNumeric(col);

        // export column headers
        MetricRenderingContext context = CsvContext.INSTANCE;

        for (int col = 0; col < columns; col++)
          {
            if (col > 0)
                csv_out.print(", ");

            // Titles are written as they are, without the quoting applied to text values.
            csv_out.print(_provider.getColumnTitle(col, context));
          }

        csv_out.println();

        // export row data
        for (int row = 0; row < rows; row++)
          {
            for (int col = 0; col < columns; col++)
              {
                if (col > 0)
                    csv_out.print(", ");

                String value = _provider.getValue(row, col, context);

                if (! is_numeric[col])
                  {
                    csv_out.print("\"");
                    // A value such as He said "hi" is written as "He said ""hi""".
                    value = value.replace("\"", "\"\"");
                  }
                else
                    value = decommatize(value);

                csv_out.print(value);

                if (! is_numeric[col])
                    csv_out.print("\"");
              }

            csv_out.println();
          }
      }


    /**
     * "1,234.5" becomes 1234.5, and a value without a comma is returned unchanged.
     */
    private String decommatize(String value)
      {
        int index = value.indexOf(",");

        if (index == -1)
            return value;

        return value.replace(",", "");
      }
  }
