package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Rendering content viewer on the SWT Browser (WebKitGTK on Linux), for where the OLE viewer can't
 * be made: shows the recorded HTML of the selected response. The page's other resources (images,
 * style sheets) are not served to it.
 */
public class BrowserContentViewer extends ContentViewer
{
    @Override
    protected Control createContent(Composite parent, ContentView view)
    {
        _browser = new Browser(parent, SWT.NONE);
        _browser.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e)
            {
                _browser = null;
            }
        });
        // A selection shown before the control existed is loaded now.
        if (_selection != null)
            display();
        return _browser;
    }

    /**
     * HTML responses are shown and preferred here.
     */
    @Override
    public boolean isPreferred(iTransactionSelection selection)
    {
        return isViewable(selection);
    }

    @Override
    public boolean isViewable(iTransactionSelection selection)
    {
        BaseMessage response = _show_response ? selection.getResponse() : null;
        if (response == null)
            return false;
        String content_type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        return content_type != null && content_type.indexOf("html") >= 0;
    }

    @Override
    public void showContent(iTransactionSelection selection)
    {
        _selection = selection;
        display();
    }

    @Override
    public void clearViewer()
    {
        // Clearing may be asked from outside the display's thread (a repository closed).
        _selection = null;
        if (_browser != null && !_browser.isDisposed())
            _browser.getDisplay().asyncExec(this::display);
    }

    @Override
    public boolean createOnSelect()
    {
        return true;
    }

    private void display()
    {
        if (_browser == null || _browser.isDisposed())
            return;
        BaseMessage message = getMessage(_selection);
        if (message == null)
            _browser.setUrl("about:blank");
        else
            _browser.setText(message.getTextContent(), false);
    }

    private iTransactionSelection _selection;
    private Browser _browser;
}
