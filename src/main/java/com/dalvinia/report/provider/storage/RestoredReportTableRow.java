/*
 * Turns an array of strings into a row of cells, pairing each value with the provider's column at
 * the same index.
 */
package com.dalvinia.report.provider.storage;

import com.dalvinia.datamodel.TabularDataCell;
import com.dalvinia.report.provider.ReportTableCell;
import com.dalvinia.report.provider.ReportTableProvider;
import com.dalvinia.report.provider.ReportTableRow;

import java.util.ArrayList;
import java.util.List;

public class RestoredReportTableRow implements ReportTableRow
{
	public ArrayList<ReportTableCell> _cells = new ArrayList<ReportTableCell>();

	public RestoredReportTableRow( ReportTableProvider provider, String [] values )
	{
		// Columns must be added to the provider first; with 3 values and 2 columns, get(2) throws
		// IndexOutOfBoundsException, while surplus columns simply get no cell.
		for( int i = 0; i < values.length; i++ )
			_cells.add( new TabularDataCell( values[ i ], provider.getColumns().get( i ) ) );
	}

	/**
	* Get list of cells.
	*/
	@Override
	public List<ReportTableCell> getCells()
	{
		return _cells;
	}
}
