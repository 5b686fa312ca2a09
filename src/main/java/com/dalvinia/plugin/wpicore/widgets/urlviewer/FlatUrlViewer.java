/*
 * Shows the test-case input as a flat table through a TableViewer, with TransactionContentProvider
 * supplying the rows and FullUrlLabelProvider the labels. SimpleUrlViewer forwards the shared
 * viewer operations to this table.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * List a flat list of URL's.
 */
public class FlatUrlViewer extends SimpleUrlViewer
{
    /**
     * @param parent parent composite
     * @param style table style
     */
    public FlatUrlViewer(Composite parent, int style)
    {
        _viewer = new TableViewer(parent, style);
        _viewer.setContentProvider(new TransactionContentProvider());
        _viewer.setLabelProvider(new FullUrlLabelProvider());
    }

    @Override
    public void addColumn(ColumnConfig column_factory)
    {
        // The first call inserts a URL column of width 550, sorted by its label, ahead of the
        // caller's column; later calls add only the caller's column.
        if(!_has_columns)
        {
            _has_columns = true;
            ColumnConfig cc = new ColumnConfig();
            cc._heading = TextFactory.getText("URL");
            cc.setWidth(550);
            cc._label_provider = new FullUrlLabelProvider();
            cc.setSortByLabel();
            cc.createColumn(_viewer);
        }
        column_factory.createColumn(_viewer);
    }

    @Override
    protected ColumnViewer getViewer()
    {
        return _viewer;
    }

    private final TableViewer _viewer;
    private boolean _has_columns = false;
}
