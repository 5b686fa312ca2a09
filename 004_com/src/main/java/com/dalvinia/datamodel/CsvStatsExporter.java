/*
 * Writes a TabularDataProvider's column titles and cell values as comma-separated text through a
 * PrintWriter. The File and OutputStream overloads wrap their target, delegate to
 * export(PrintWriter), then turn the writer's error flag into an IOException. Text cells are
 * quoted and numeric cells have their commas removed.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Export the data from the datamodel table provider as a CSV file.
 */
public class CsvStatsExporter {
    public CsvStatsExporter(TabularDataProvider provider) {
        _provider = provider;
    }

    public void export(File file) throws IOException
    {
        PrintWriter pw = new PrintWriter(file);
        export(pw);
        // Closing here is right because this method opened the file, whereas the stream overload
        // leaves its caller's stream open.
        pw.close();
        // PrintWriter never throws IOException itself, so checkError is the only way a failed
        // write is noticed.
        if (pw.checkError())
            throw new IOException("Error writing CSV output");
    }

    public void export(OutputStream outstream) throws IOException
    {
        PrintWriter pw = new PrintWriter(outstream);
        export(pw);
        // Only flushes, so the caller still owns and must close the stream.
        pw.flush();
        if (pw.checkError())
            throw new IOException("Error writing CSV output");
    }

    public void export(PrintWriter pw) 
    {
        int rows = _provider.getNumberRows();
        int cols = _provider.getNumberColumns();
        // Numeric flags are read once per column rather than once per cell.
        boolean[] ISNUMERIC = new boolean[cols];
        for (int ii=0; ii < cols; ii++) {
            ISNUMERIC[ii] = _provider.isColumnNumeric(ii);
        }
        MetricRenderingContext context = CsvContext.INSTANCE;

        for (int ii = 0; ii < cols; ii++) {
            if (ii > 0) {
                pw.print(", ");
            }
            // Titles are written as given, without quoting.
            pw.print(_provider.getColumnTitle(ii, context));
        }
        pw.println();

        for (int rr = 0; rr < rows; rr++) {
            for (int cc=0; cc < cols; cc++) {
                if (cc > 0) {
                    pw.print(", ");
                }
                String value = _provider.getValue(rr, cc, context);
                if (!ISNUMERIC[cc]) {
                    pw.print("\"");
                    // A text cell has each quote doubled inside surrounding quotes, so say "hi"
                    // becomes "say ""hi""".
                    value = value.replace("\"", "\"\"");
                } else {
                    // Numeric cells lose thousands separators, e.g. 1,234 becomes 1234, so the
                    // number stays one field.
                    value = decommatize(value);
                }
                pw.print(value);
                if (!ISNUMERIC[cc]) {
                    pw.print("\"");
                }
            }
            pw.println();
        }
    }
    
    private String decommatize(String value) {
        int comma_index = value.indexOf(",");
        if (comma_index == -1) {
            return value;
        }

        return value.replace(",", "");
    }

    private TabularDataProvider  _provider;
}
