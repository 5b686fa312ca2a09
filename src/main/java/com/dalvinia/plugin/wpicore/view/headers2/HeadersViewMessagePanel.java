package com.dalvinia.plugin.wpicore.view.headers2;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewer;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewerContext;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Implements a panel that shows request / response field information. The extra
 * twist on this panel is that this section also provides the header for the field
 * display which shows the request or response start line.
 */
public class HeadersViewMessagePanel extends Composite
{
    /**
     * Stacks three rows with no spacing between them: a fixed "request"/"response" caption, the
     * start line, and the field viewer, which takes the remaining height.
     */
    public HeadersViewMessagePanel(Composite parent,
                                   FieldViewerContext viewer_context,
                                   boolean want_request)
    {
        super(parent, SWT.NONE);

        _show_request = want_request;
        setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        layout.verticalSpacing = 0;

        setLayout(layout);
        // grab() and span() change this shared factory, so each create() call sets both values
        // again rather than relying on the previous ones.
        GridDataFactory gdf = GridDataFactory.fillDefaults();

        Label label = new Label(this, SWT.NONE);
        label.setLayoutData(gdf.grab(true, false).span(1, 1).create());

        if(want_request == true)
            label.setText(TextFactory.getText("HeadersViewMessagePanel.request"));
        else
            label.setText(TextFactory.getText("HeadersViewMessagePanel.response"));

        _header = new Label(this, SWT.NONE);
        _header.setLayoutData(gdf.grab(true, false).span(1, 1).create());

        _viewer = new FieldViewer(this, viewer_context, "HeadersView");
        _viewer.getControl().setLayoutData(gdf.grab(true, true).span(1, 1).create());
    }

    /**
     * For a request panel the start line comes from the whole transaction. For a response panel it
     * comes from txn.getResponse() alone.
     */
    private void setSelection(HttpTransaction txn)
    {
        HttpMessageFieldFacade facade;

        if(_show_request == true)
        {
            facade = new HttpRequestFieldFacade(txn);
        }
        else
        {
            facade = new HttpMessageFieldFacade(txn.getResponse());
        }

        String line = facade.getStartLine().getDisplayValue();
        // The same line is escaped with one routine for the label text and another for the
        // tooltip.
        _header.setText(StringUtils.escapeStringForSwtWidget(line));
        _header.setToolTipText(StringUtils.escapeStringForSwtTooltip(line));

        // Lays out again so the header label resizes to the new start line.
        layout();
    }

    /**
     * The viewer receives the whole selection, while the header shows the start line of its
     * transaction.
     */
    public void setSelection(iTransactionSelection sel)
    {
        _viewer.show(sel);
        setSelection(sel.getTransaction());
    }

    public void setSelection(PlaybackErrorSelection sel)
    {
        _viewer.show(sel);
        HttpTransaction txn = sel.getErrorTransaction();
        // The header comes from the error transaction, not the selection's own transaction.
        setSelection(txn);
    }

    public void setSelection(WebPageSelection sel)
    {
        _viewer.show(sel);
        // The header comes from the page transaction.
        setSelection(sel.getPageTransaction());
    }

    public void clearSelection()
    {
        // The viewer and the start-line label are both cleared until the next setSelection. A
        // repository can be closed off the UI thread, so the label is cleared through AsyncUpdater.
        _viewer.clear();
        AsyncUpdater.getInstance().updateLabel(_header, "", "");
    }

    public void setReadOnly(boolean read_only)
    {
        _viewer.setReadOnly(read_only);
    }

    /* If true, this panel shows the request information for a message. */
    private boolean _show_request;

    /* The field viewer. */
    private FieldViewer _viewer;

    /* The label that is the message line (such as the GET line). */
    private Label _header;
}
