/*
 * Writes a TabularDataProvider's table as comma-separated text through the shared CsvContext: one
 * header line of column titles, then one line per data row. Numeric cells have every comma removed
 * so a grouped number stays one field. Other cells are wrapped in quotes, with any embedded quote
 * doubled.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.renderers.CsvContext;

import java.io.File;
import java.io.FileOutputStream;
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

	public void export(File outfile) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(outfile);
		export(fos);
		fos.close();
	}

	public void export(OutputStream out) throws IOException
	{
		PrintWriter writer = new PrintWriter(out);

		int nr = _provider.getNumberRows();
		int nc = _provider.getNumberColumns();

		// The numeric flag is read once per column here, so each cell only checks the array.
		boolean is_numeric[] = new boolean[nc];
		for (int i = 0; i < nc; ++i)
		{
			is_numeric[i] = _provider.isColumnNumeric(i);
		}

        CsvContext ctx = CsvContext.INSTANCE;

		// Print column headers
			for (int col = 0; col < nc; ++col)
			{
				if (col > 0)
					writer.print(", ");
				String val = _provider.getColumnTitle(col, ctx);
				writer.print(val);
			}
			writer.println();

		// Emit data
		for (int row = 0; row < nr; ++row)
		{
			for (int col = 0; col < nc; ++col)
			{
				if (col > 0)
					writer.print(", ");

				String val = _provider.getValue(row, col, ctx);

				// Put non-numeric values in quotes, doubling any embedded quote ...
				if (! is_numeric[col])
				{
					writer.print("\"");
					val = val.replace("\"", "\"\"");
				}
				else
					val = decommatize(val);

				writer.print(val);

				if (! is_numeric[col])
					writer.print("\"");
			}
			writer.println();
		}
		writer.flush();
		// PrintWriter does not throw on write failures, so checkError after the flush is what
		// turns them into an IOException.
		if (writer.checkError())
			throw new IOException("Error writing CSV output");
	}

	private String decommatize(String input)
	{
		// Each call removes one comma and recurses, so "1,234,567" becomes "1234,567" and then
		// "1234567".
		int i = input.indexOf(",");
		if (i == -1)
			return input;

		String out = input.substring(0, i);
		out += input.substring(i+1);
		return decommatize(out);
	}
}
