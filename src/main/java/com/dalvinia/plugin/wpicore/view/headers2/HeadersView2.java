/*
 * Shows the HTTP headers for the selected transaction, web page, replay error or playback error in
 * a request panel and a response panel held in a sash. createView builds a title row (title label,
 * red read-only marker, hidden-transaction combo) above that sash, and it must run before
 * showSelection, clearSel or updateLabels, which all use those widgets. showSelection records the
 * repository and _modifiable, sets the title text and URL tooltip, refills the combo from the
 * transaction's intercepted transactions and hands the selection to both panels. Picking a combo
 * entry builds a new TransactionSelection for the chosen transaction from _txn_list,
 * _selected_testcase and _selected_repository.
 */
package com.dalvinia.plugin.wpicore.view.headers2;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.aldelix.net.WebPage;
import com.aldelix.net.WebPageGrouper;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewerContext;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class HeadersView2 extends TestcaseSelectionView implements SelectionListener
{
    @Override
    public String getToolTipForTitle()
    {
        return TextFactory.getText("FieldsView.tooltip");
    }

    
    @Override
    public Control createView(Composite top_level_parent)
    {
        Composite compos = new Composite(top_level_parent, SWT.NONE);
        
        BorderLayout layout = new BorderLayout(0,2);
        layout.setInsets(0,5,5,5);
        compos.setLayout(layout);
        
        _title_area = new Composite(compos, SWT.NONE);
        GridLayout layout2 = new GridLayout(3, false);
        layout2.marginHeight = 0;
        _title_area.setLayout(layout2);
        _title_area.setLayoutData(BorderLayout.NORTH);

        _main_label = new Label(_title_area, SWT.NONE);
        _main_label.setText("");
        _main_label.setText(TextFactory.getText("HeadersView.noselection"));
        _main_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

        _read_only = new Label(_title_area, SWT.NONE);
        _read_only.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
        _read_only.setForeground(ColorCache.RED);
        
        _txn_chooser = new Combo(_title_area, SWT.DROP_DOWN | SWT.READ_ONLY);
        _txn_chooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
        _txn_chooser.setToolTipText(TextFactory.getText("HeadersView.hidden_transaction_tip"));
        _txn_chooser.addSelectionListener(new SelectionListener()
        {
           public void widgetDefaultSelected(SelectionEvent e) {}
           public void widgetSelected(SelectionEvent e)
           {
               // The index maps straight into _txn_list because setupHiddenTransactionControl adds
               // combo items and list entries in the same order, with index 0 being the summary
               // transaction itself.
               int idx = _txn_chooser.getSelectionIndex();
               HttpTransaction request = _txn_list.get(idx);

               // Both panels get a selection for the same chosen transaction, so the request and
               // response shown always belong together; the request panel's read-only state is
               // left as the last showSelection set it.
               _request_panel.setSelection(new TransactionSelection(request, null, _selected_testcase, _selected_repository, null));
               _response_panel.setSelection(new TransactionSelection(request, null, _selected_testcase, _selected_repository, null));
           }
        });

        LiveSashForm sform = new LiveSashForm(compos, SWT.NONE);
        sform.setLayoutData(BorderLayout.CENTER);

        // The request panel shows only header rows, with the name, datasource and recorded
        // columns.
        FieldViewerContext fv_ctx = new FieldViewerContext(false, false, false);
        fv_ctx.setShowOnlyHeaders(true);
        fv_ctx.showOnlyColumn("name");
        fv_ctx.setColumnVisible("datasource", true);
        fv_ctx.setColumnVisible("recorded", true);
        _request_panel = new HeadersViewMessagePanel(sform, fv_ctx, true);
        _request_panel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        sform.setChildBorder(_request_panel, 16);

        // A fresh context is needed because the response panel differs: showRequest is off and the
        // datasource column is not turned on.
        fv_ctx = new FieldViewerContext(false, false, false);
        fv_ctx.showRequest(false);
        fv_ctx.setShowOnlyHeaders(true);
        fv_ctx.showOnlyColumn("name");
        fv_ctx.setColumnVisible("recorded", true);
        _response_panel = new HeadersViewMessagePanel(sform, fv_ctx, false);
        _response_panel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        // The response panel is always read-only; only the request panel's read-only state changes
        // per selection.
        _response_panel.setReadOnly(true);
        sform.setChildBorder(_response_panel, 16);

        return(compos);
    }

    @Override
    public String getHelpContextId()
    {
        return("com.dalvinia.analyzer.help.headers_view");
    }

    public void updateLabels()
    {
        // The red marker shows the read_only text whenever _modifiable is false and is blanked
        // otherwise; the title area is then laid out again so the label widths follow the new
        // text.
        if(_modifiable == false)
            AsyncUpdater.getInstance().updateLabel(_read_only, TextFactory.getText("read_only"));
        else
            AsyncUpdater.getInstance().updateLabel(_read_only, "");

        AsyncUpdater.getInstance().layout(_title_area);
    }

    @Override
    protected boolean showSelection(Object obj)
    {
        if(obj instanceof TransactionSelection)
        {
            TransactionSelection ts = (TransactionSelection)obj;
            HttpTransaction txn = ts._transaction;
            // The repository is stored before anything else because the combo listener reuses it
            // when it rebuilds a selection.
            _selected_repository = ts._repository;
    
            /* Don't modify re-played requests. */
            _modifiable = _selected_repository.isWriteEnabled() &&
                          ts._replay == null;

            String url = txn.getRequest().getFullURL(txn.isSecure());

            // For a redirection response the title names the "Forward" text instead of the test
            // case's title for the transaction; the tooltip is the full URL in both branches.
            if(WebPageGrouper.isRedirection(txn.getResponse()) == true)
            {
                _main_label.setText(TextFactory.getText("HeadersView.title", 
                                                        new Object[]{TextFactory.getText("Forward")}));
                _main_label.setToolTipText(url);
            }
            else
            {
                _main_label.setText(TextFactory.getText("HeadersView.title", 
                                                         new Object[]{ts.getTestcase().getTitle(txn) }));
                _main_label.setToolTipText(url);
            }

            setupHiddenTransactionControl(ts.getTransaction());
            _request_panel.setSelection(ts);
            // Editing of the request is blocked when the repository is not write-enabled or when
            // the selection's test case is not its root test case.
            _request_panel.setReadOnly(ts.getRepository().isWriteEnabled() == false || (ts.getTestcase() != ts.getRootTestcase()));
            _response_panel.setSelection(ts);
            updateLabels();
            return(true);
        }
        else if(obj instanceof WebPageSelection)
        {
            WebPageSelection ws = (WebPageSelection)obj;
            // Unlike the transaction case, the title and tooltip come from the web page's own
            // title and URL.
            _selected_repository = ws._repository;
    
            WebPage wp = ws._webpage;

            _main_label.setText(TextFactory.getText("HeadersView.title",
                                               new Object[]{ws.getTestcase().getTitle(wp)}));
            _main_label.setToolTipText(wp.getURL());
    
            /* Don't modify re-played requests. */
            _modifiable = _selected_repository.isWriteEnabled() &&
                          ws._replay == null;

            setupHiddenTransactionControl(ws.getTransaction());
            _request_panel.setSelection(ws);
            _request_panel.setReadOnly(ws.getRepository().isWriteEnabled() == false || (ws.getTestcase() != ws.getRootTestcase()));
            _response_panel.setSelection(ws);
            updateLabels();
            return(true);
        }
        else if(obj instanceof ReplayErrorSelection)
        {
            ReplayErrorSelection es = (ReplayErrorSelection)obj;
            _selected_repository = es._repository;

            // Error selections are never modifiable, and their request panel is always set
            // read-only below.
            _modifiable = false;
    
            HttpTransaction txn = es._transaction;

            String test_case = ((ReplayErrorSelection)obj).getTestcase().getTitle(es.getTransaction());
            _main_label.setText(TextFactory.getText("HeadersView.error_txn",
                                                                  new Object[]{test_case}));
            _main_label.setToolTipText(txn.getRequest().getFullURL(txn.isSecure()));

            setupHiddenTransactionControl(txn);
            _request_panel.setSelection(es);
            _request_panel.setReadOnly(true);
            _response_panel.setSelection(es);
            updateLabels();
            return(true);
        }
        else if(obj instanceof PlaybackErrorSelection)
        {
            PlaybackErrorSelection es = (PlaybackErrorSelection)obj;
    
            /* We only have an error page if it actually has some information. */
            if(es._error.hasDetailedPageInformation() == false)
                return(false);
    
            _selected_repository = es._repository;

            _modifiable = false;
    
            String test_case = ((PlaybackErrorSelection)obj).getTestcase().getTitle(es.getTransaction());
            _main_label.setText(TextFactory.getText("HeadersView.error_txn",
                                                                  new Object[]{test_case}));
    
            // The tooltip and combo use the error transaction, whose request may be absent; the
            // tooltip is then set to null.
            HttpTransaction txn = ((PlaybackErrorSelection)obj).getErrorTransaction();

            String url = null;
            if(txn.getRequest() != null)
                url = txn.getRequest().getFullURL(txn.isSecure());
            _main_label.setToolTipText(url);

            setupHiddenTransactionControl(txn);
            _request_panel.setSelection(es);
            _request_panel.setReadOnly(true);
            _response_panel.setSelection(es);
            updateLabels();
            return(true);
        }

        /* Nothing to show if we don't have a selection we understand. */
        return(false);
    }

    /**
     * Hides the combo when the transaction has no intercepted transactions (null or empty list).
     * Otherwise it rebuilds both the combo and _txn_list: with two intercepted transactions the
     * items are Summarized_Transaction, then Transaction_N with 1 and 2, and the list is [txn,
     * first, second]. select(0) is programmatic, so in SWT it does not fire the selection
     * listener, and the panels keep showing the selection the caller passes in.
     */
    public void setupHiddenTransactionControl(HttpTransaction txn)
    {
        List <HttpTransaction> hidden_transactions = txn.getInterceptedTransactions();

        if(hidden_transactions == null ||
           hidden_transactions.size() == 0)
        {
            _txn_chooser.setVisible(false);
        }
        else
        {
            _txn_chooser.setVisible(true);

            /* Insert the fake 'summary' transaction which is really
             * just our transaction (which is the summary transaction
             * when we need it to be). */
            _txn_list = new ArrayList <HttpTransaction> ();
            _txn_list.add(txn);

            _txn_chooser.removeAll();
            _txn_chooser.add(TextFactory.getText("Summarized_Transaction"));
            for(int i = 0;i < hidden_transactions.size();i++)
            {
                _txn_chooser.add(TextFactory.getText("Transaction_N", new Object[]{i + 1}));
                _txn_list.add(hidden_transactions.get(i));
            }

            _txn_chooser.select(0);
        }
    }

    @Override
    public String getNoDisplayMessage()
    {
        // The message is looked up once, when the view is constructed.
        return(_no_show_message);
    }

    @Override
    public void clearSel()
    {
        // Both panels and the title label are cleared; the read-only marker and the combo keep
        // their last state.
        super.clearSel();

        _request_panel.clearSelection();
        _response_panel.clearSelection();

        AsyncUpdater.getInstance().updateLabel(_main_label, "");
    }

    public void widgetDefaultSelected(SelectionEvent e) {}
    /**
     * The view's own selection handler only writes a debug line; the combo's changes go through
     * the anonymous listener built in createView.
     */
    public void widgetSelected(SelectionEvent e)
    {
         Debug.log.out("HeadersView2.widgetSelected() - Edit It!");
    }

    /**
     * Returned by getNoDisplayMessage.
     */
    private String _no_show_message = TextFactory.getText("FieldsView.noselection");

    /* Gui handles. */
    private Label _main_label;
    private Label _read_only;
    private Combo _txn_chooser;

    /**
     * Holds the transactions in the same order as the combo items, so a combo index selects its
     * transaction.
     */
    private List <HttpTransaction> _txn_list;
    
    /* Composite that contains the title and any controls at the top of the view. */
    private Composite _title_area;

    /* Should the editor be disabled (re-played request). */
    private boolean _modifiable = true;

    /* The panel showing the request. */
    private HeadersViewMessagePanel _request_panel;

    /* The panel showing the response. */
    private HeadersViewMessagePanel _response_panel;

    public final static String ID = "com.dalvinia.plugin.wpicore.headers.HeadersView";
}
