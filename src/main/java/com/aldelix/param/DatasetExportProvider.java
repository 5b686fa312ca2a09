/*
 * Exposes a DataSet as a table for export, with dataset fields as columns and dataset rows as
 * rows; the constructor scans every value once to decide which columns are numeric, and later
 * calls read the dataset directly.
 */
package com.aldelix.param;

import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * TabularDataProvider interface for a Dataset.
 *
 */
public class DatasetExportProvider implements TabularDataProvider
{
    public DatasetExportProvider(DataSet dataset)
    {
        _dataset = dataset;

        _numeric = new boolean[_dataset.getNumberFields()];
        for (int field = 0; field < _numeric.length; field++)
        {
            int rows = _dataset.getNumberRows();
            // A column stays numeric only if every row parses as a float; the first failure marks
            // it non-numeric and stops scanning that column, so a dataset with no rows reports
            // every column numeric.
            _numeric[field] = true;
            for (int row = 0; row < rows; row++)
            {
                try
                {
                    Float.parseFloat(_dataset.getValue(field, row));
                }
                catch (NumberFormatException nfe)
                {
                    _numeric[field] = false;
                    break;
                }
            }
        }
    }

    public int getNumberColumns()
    {
        return _dataset.getNumberFields();
    }

    public int getNumberRows()
    {
        return _dataset.getNumberRows();
    }

    /**
     * Arguments are swapped here because DataSet.getValue takes the field before the row.
     */
    public String getValue(int row, int column, MetricRenderingContext context)
    {
        return _dataset.getValue(column, row);
    }

    public String getColumnTitle(int column, MetricRenderingContext context)
    {
        return _dataset.getField(column);
    }

    public String getColumnDescription(int column, MetricRenderingContext context)
    {
        throw new IllegalArgumentException("column descriptions not supported for datasets");
    }
    
    public String getColumnFooter(int column, MetricRenderingContext context)
    {
    	return null;
    }

    public boolean isColumnNumeric(int column)
    {
        return _numeric[column];
    }

    private DataSet _dataset;
    private boolean[] _numeric;
}
