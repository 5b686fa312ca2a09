/*
 * Combines several UrlViewers as pages of a TabFolder, one tab per factory in factory order.
 * Columns, input, filters, open listeners, refresh, update and select are sent to every
 * sub-viewer. getSelection and post-selection events come only from the viewer of the selected
 * tab. A single RetargetablePostSelectionProvider is handed out, and each tab change retargets it
 * to the new tab's viewer, so listeners registered once follow the visible tab.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.RetargetablePostSelectionProvider;
import com.dalvinia.swt.ColumnConfig;

import java.util.Collection;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Widget;

/**
 * A viewer consisting of more than one layout viewers each on a single page.
 * @see UrlViewer
 */
public class SelectableUrlViewer implements UrlViewer
{

    /**
     * Create a URL Viewer with several subordinate viewers.
     * The order of the provided factories gives the order of the tabs.
     * Selections and initial settings will apply to all sub-tabs.
     * Only the viewer of the selected tab provides the post selection events.
     * @param factories viewer factories
     */
    public SelectableUrlViewer(Composite parent, int style, UrlViewerFactory ... factories)
    {
        _folder = new TabFolder(parent, SWT.TOP);
        _viewers = new UrlViewer[factories.length];
        for(int i = 0; i < factories.length; ++i)
        {
            UrlViewerFactory factory = factories[i];
            // The sub-viewer's control is built with the folder as parent so it can serve as a tab
            // page.
            UrlViewer sub_viewer = factory.createViewer(_folder, style);
            TabItem ti = new TabItem(_folder, SWT.NONE);
            ti.setText(factory.getName());
            ti.setControl(sub_viewer.getControl());
            // The item carries its sub-viewer as data, which setSelectedTab(Widget) reads back on
            // tab events.
            ti.setData(sub_viewer);
            _viewers[i] = sub_viewer;
        }

        // A selection the folder already reports is adopted (its last item); otherwise the first
        // tab is selected both in the folder and here, and with no factories neither branch runs,
        // leaving the selected viewer and the provider target unset.
        TabItem[] tis = _folder.getSelection();
        if(tis != null && tis.length > 0)
        {
            setSelectedTab(tis[tis.length - 1]);
        }
        else if(_folder.getItemCount() > 0)
        {
            TabItem ti = _folder.getItem(0);
            setSelectedTab(ti);
            _folder.setSelection(ti);
        }

        _folder.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Tab clicks go through the Widget overload, which takes the viewer from the
                // item's data.
                setSelectedTab(e.item);
            }
        });
    }

    @Override
    public void addColumn(ColumnConfig column_factory)
    {
        // The same ColumnConfig is passed to every sub-viewer, and each one creates its own column
        // from it.
        for(UrlViewer viewer: _viewers)
        {
            viewer.addColumn(column_factory);
        }
    }

    @Override
    public void setInput(Collection<HTTPTestCase> testCases)
    {
        for(UrlViewer viewer: _viewers)
        {
            viewer.setInput(testCases);
        }
    }

    @Override
    public Control getControl()
    {
        return _folder;
    }

    @Override
    public IPostSelectionProvider getPostSelectionProvider()
    {
        return _provider;
    }

    @Override
    public void refresh()
    {
        for(UrlViewer viewer: _viewers)
        {
            viewer.refresh();
        }
    }

    @Override
    public void update(Object element, String[] properties)
    {
        for(UrlViewer viewer: _viewers)
        {
            viewer.update(element, properties);
        }
    }

    @Override
    public void removeFilter(ViewerFilter filter)
    {
        for(UrlViewer viewer: _viewers)
        {
            viewer.removeFilter(filter);
        }
    }

    @Override
    public void addFilter(ViewerFilter filter)
    {
        for(UrlViewer viewer: _viewers)
        {
            viewer.addFilter(filter);
        }
    }

    @Override
    public void addOpenListener(IOpenListener opener)
    {
        for(UrlViewer viewer: _viewers)
        {
            viewer.addOpenListener(opener);
        }
    }

    @Override
    public void select(HttpTransaction transaction)
    {
        for(UrlViewer viewer: _viewers)
        {
            // Every sub-viewer selects the transaction, so it is already selected in whichever tab
            // the user switches to.
            viewer.select(transaction);
        }
    }

    @Override
    public ISelection getSelection()
    {
        // Only the visible tab's viewer is asked.
        return _selected_viewer.getSelection();
    }

    public UrlViewer[] getViewers()
    {
        // Returns a copy of the array, so callers cannot replace its entries.
        return _viewers.clone();
    }

    /**
     * Set the index of the selected tab in the display.
     * @param index viewer index
     * @see #getViewers()
     */
    public void setSelectedTab(int index)
    {
        // An index outside the array throws ArrayIndexOutOfBoundsException; when the tab is
        // already selected, nothing is moved or retargeted.
        UrlViewer uv = _viewers[index];
        if(uv == _selected_viewer)
        {
            return;
        }
        // Unlike the Widget overload, this one also moves the folder, because the call does not
        // come from a folder event.
        _folder.setSelection(index);
        _selected_viewer = uv;
        _provider.setSelectionProvider(uv.getPostSelectionProvider());
    }

    void setSelectedTab(Widget tabItem)
    {
        // No equality check here: callers are the constructor and folder events, where the folder
        // already shows this item.
        _selected_viewer = (UrlViewer)tabItem.getData();
        _provider.setSelectionProvider(_selected_viewer.getPostSelectionProvider());
    }

    private final TabFolder _folder;
    private final UrlViewer[] _viewers;
    // creation uses a basic IPostSelectionProvider so we need to also handle it as one
    final RetargetablePostSelectionProvider<IPostSelectionProvider> _provider = new RetargetablePostSelectionProvider<IPostSelectionProvider>();
    UrlViewer _selected_viewer;
}
