package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * One side of the content view, the request or the response: a tab for each content viewer
 * registered at the extension point. A new transaction brings the tab of the viewer preferred for
 * it to the front, unless the user locked the tabs (manual mode). A viewer that can't show the
 * transaction shows its disabled message instead.
 */
public class ContentViewPanel extends Composite
{
    public ContentViewPanel(Composite parent, ContentView view, IExtensionPoint point)
    {
        super(parent, SWT.NONE);
        _view = view;
        setLayout(new FillLayout());
        _folder = new CTabFolder(this, SWT.BOTTOM | SWT.FLAT);
        if (point != null)
        {
            for (IConfigurationElement elem : point.getConfigurationElements())
            {
                try
                {
                    addViewer((ContentViewer) elem.createExecutableExtension("class"), elem.getAttribute("name"));
                }
                catch (CoreException e)
                {
                    WpiCore.getDefault().getLog().log(e.getStatus());
                }
            }
        }
        _folder.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                showInTab(_folder.getSelectionIndex());
            }
        });
        if (_folder.getItemCount() > 0)
            _folder.setSelection(0);
    }

    private void addViewer(ContentViewer viewer, String name)
    {
        viewer.setShowResponse(_show_response);
        CTabItem item = new CTabItem(_folder, SWT.NONE);
        item.setText(name != null ? name : viewer.getClass().getSimpleName());
        _viewers.add(viewer);
        _items.add(item);
        if (!viewer.createOnSelect())
            item.setControl(viewer.createControl(_folder, _view));
    }

    /**
     * @param show_response true when the panel shows responses, false for requests
     */
    public void setShowReponse(boolean show_response)
    {
        _show_response = show_response;
        for (ContentViewer viewer : _viewers)
            viewer.setShowResponse(show_response);
    }

    /**
     * @param manual true to keep the tab the user chose when the transaction changes
     */
    public void setManualMode(boolean manual)
    {
        _manual_mode = manual;
    }

    /**
     * Shows the raw viewers' content in hexadecimal or as text.
     */
    public void setHexView(boolean hex)
    {
        for (ContentViewer viewer : _viewers)
        {
            if (viewer instanceof RawContentViewer)
                ((RawContentViewer) viewer).setHexMode(hex);
        }
    }

    /**
     * Shows the transaction in every viewer that can, and brings the preferred viewer's tab to the
     * front.
     */
    public void showTransaction(iTransactionSelection selection)
    {
        _selection = selection;
        if (!_manual_mode && selection != null)
        {
            int best = -1;
            for (int i = 0; i < _viewers.size() && best < 0; i++)
            {
                if (_viewers.get(i).isPreferred(selection))
                    best = i;
            }
            for (int i = 0; i < _viewers.size() && best < 0; i++)
            {
                if (_viewers.get(i).isViewable(selection))
                    best = i;
            }
            if (best >= 0)
                _folder.setSelection(best);
        }
        for (int i = 0; i < _viewers.size(); i++)
        {
            _viewers.get(i).setSelected(i == _folder.getSelectionIndex());
            if (i == _folder.getSelectionIndex() || !_viewers.get(i).createOnSelect())
                showInTab(i);
        }
    }

    /**
     * Shows the current transaction in the tab's viewer, making its control first if needed; a
     * viewer that can't show it gives way to its disabled message.
     */
    private void showInTab(int index)
    {
        if (index < 0 || index >= _viewers.size())
            return;
        ContentViewer viewer = _viewers.get(index);
        CTabItem item = _items.get(index);
        boolean viewable = _selection != null && viewer.isViewable(_selection);
        if (!viewable)
        {
            viewer.clearViewer();
            Control old = item.getControl();
            if (!(old instanceof Label))
            {
                Label message = new Label(_folder, SWT.CENTER | SWT.WRAP);
                message.setText(viewer.getDisabledMessage());
                // the viewer keeps its own control for when it can show again
                item.setControl(message);
            }
            return;
        }
        Control control = item.getControl();
        if (control instanceof Label)
        {
            control.dispose();
            control = null;
        }
        if (control == null || control.isDisposed())
        {
            control = viewer.getControl();
            if (control == null || control.isDisposed())
                control = viewer.createControl(_folder, _view);
            item.setControl(control);
        }
        viewer.showContent(_selection);
        viewer.setEnabled(true);
    }

    /**
     * Removes the content of every viewer.
     */
    public void clearViewers()
    {
        _selection = null;
        for (ContentViewer viewer : _viewers)
            viewer.clearViewer();
    }

    /**
     * Asks where to save the request or response of the selection this panel shows, and writes it
     * there.
     */
    public void exportContent(Shell parent, iTransactionSelection selection)
    {
        HttpRequest request = selection.getRequest();
        BaseMessage message = _show_response ? selection.getResponse() : request;
        if (message == null || request == null)
            return;
        ContentExportAction.export(parent, new HttpMessageStorage(request.getRequestLine().getUrl(), message));
    }

    private final ContentView _view;
    private final CTabFolder _folder;
    private final List<ContentViewer> _viewers = new ArrayList<ContentViewer>();
    private final List<CTabItem> _items = new ArrayList<CTabItem>();
    private iTransactionSelection _selection;
    private boolean _show_response = true;
    private boolean _manual_mode;
}
