/*
 * Keeps a report table in memory as two lists filled by the add methods; the getters return those
 * same lists, so earlier references see later additions.
 */
package com.dalvinia.report.provider.storage;

import com.dalvinia.report.provider.ReportTableColumn;
import com.dalvinia.report.provider.ReportTableProvider;
import com.dalvinia.report.provider.ReportTableRow;

import java.util.ArrayList;
import java.util.List;

/**
* Collection of columns for rows
*/
public class RestoredReportTableProvider implements ReportTableProvider
{
	/**
	 * Order matters: a restored row pairs its i-th value with the i-th column here.
	 */
	List<ReportTableColumn> _columns = new ArrayList<ReportTableColumn>();
	
	List<ReportTableRow> _rows = new ArrayList<ReportTableRow>();
	
	/**
	* Get columns
	*/
	@Override
	public List<ReportTableColumn> getColumns()
	{
		return _columns;
	}
	
	public void addColumn( ReportTableColumn column )
	{
		_columns.add( column );
	}

	/**
	* Get rows.
	*/
	@Override
	public List<ReportTableRow> getRows()
	{
		return _rows;
	}
	
	public void addRow( ReportTableRow row )
	{
		_rows.add( row );
	}

	/**
	* Does this contain a footer.
	*/
	public boolean hasFooter()
	{
		// Reports no footer whatever rows are added.
		return false;
	}

}
