/*
 * Shows test-case elements as a tree through a TreeViewer, with TestcaseElementTreeContentProvider
 * supplying the nodes and TestcaseElementLabelProvider the labels. SimpleUrlViewer forwards the
 * shared viewer operations to this tree. The first added column brings a Name column in front of
 * it. That column's sorter treats the up direction as "content order".
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * List HTTP transactions in the order hierarchy.
 * @see FlatUrlViewer
 */
public class OrderedUrlTree extends SimpleUrlViewer
{

    /**
     * Create a tree of the test case elements.
     * @param parent the parent widget
     * @param style the swt style constants.
     */
    public OrderedUrlTree(Composite parent, int style)
    {
        _viewer = new TreeViewer(parent, style);
        // Hash lookup makes the viewer map elements to tree items through a hash table; JFace
        // requires this to be set before any input is given.
        _viewer.setUseHashlookup(true);
        _viewer.setContentProvider(new TestcaseElementTreeContentProvider());
        _viewer.setLabelProvider(new TestcaseElementLabelProvider());
    }

    @Override
    protected ColumnViewer getViewer()
    {
        return _viewer;
    }

    @Override
    public void addColumn(ColumnConfig column_factory)
    {
        // The first call adds a Name column of width 300 whose NullHandlingSorter wraps two name
        // sorters, one built with false and one with true.
        if(!_has_columns)
        {
            _has_columns = true;
            ColumnConfig cc = new ColumnConfig();
            cc.setWidth(300);
            cc._heading = TextFactory.getText("Name");
            cc._label_provider = new TestcaseElementLabelProvider();
            cc._sorter = new NullHandlingSorter(new TestcaseElementNameSorter(false), new TestcaseElementNameSorter(true));
            cc.createColumn(_viewer);
        }
        column_factory.createColumn(_viewer);
    }

    private class NullHandlingSorter extends ColumnConfig.Sorter
    {
        protected NullHandlingSorter(TestcaseElementNameSorter up, TestcaseElementNameSorter down)
        {
            super(up, down);
        }

        /**
         * SWT.UP removes the comparator, so the tree falls back to the content provider's order
         * and the method returns 0; other directions go to the base Sorter.
         */
        @Override
        protected int sort(ColumnViewer tv, int direction)
        {
            // the up direction shows the unsorted content order
            if(direction == SWT.UP)
            {
                tv.setComparator(null);
                return 0;
            }
            return super.sort(tv, direction);
        }

    }

    final TreeViewer _viewer;
    private boolean _has_columns = false;
}
