/*
 * Changes a JFace table viewer when execute() runs. The providers-and-input constructor installs
 * whichever of content provider, label provider and input are non-null, in that order. The items
 * constructor adds or removes an array of elements instead.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;

public class TableViewerUpdate implements AsyncUpdateTarget {
    
    public TableViewerUpdate(TableViewer viewer, IStructuredContentProvider contentProvider, ITableLabelProvider labelProvider, Object input) {
        _viewer           = viewer;
        _content_provider = contentProvider;
        _label_provider   = labelProvider;
        _input            = input;
    }
    
    public TableViewerUpdate(TableViewer viewer, Object[] items, boolean remove) {
        _viewer = viewer;
        _items  = items;
        _remove = remove;
    }
    
    @Override
    public void execute() {
        // Remove mode ignores providers and input. Only the items constructor sets it; with remove
        // false that constructor adds the items to the viewer instead.
        if (_remove) {
            _viewer.remove(_items);
            return;
        }
        // Only the items constructor sets items, so reaching here with items means an add; the
        // provider constructor leaves them null and falls through.
        if (_items != null) {
            _viewer.add(_items);
            return;
        }
        // Providers are set before the input because setting input hands it to the content
        // provider the viewer already has.
        if (_content_provider != null) _viewer.setContentProvider(_content_provider);
        if (_label_provider   != null) _viewer.setLabelProvider(_label_provider);
        if (_input            != null) _viewer.setInput(_input);
    }

    TableViewer                  _viewer;
    IStructuredContentProvider   _content_provider;
    ITableLabelProvider          _label_provider;
    Object                       _input;
    Object[]                     _items;
    boolean                      _remove;
}
