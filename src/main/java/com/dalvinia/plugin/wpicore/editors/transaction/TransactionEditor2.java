/*
 * Workbench editor part for an HTTP transaction's request data source. createPartControl loads the
 * transaction's source into a DatasourceSelectionEditor and adds a reset button below it. Change
 * events from that editor raise PROP_DIRTY, while the dirty flag itself comes from the editor.
 * Saving writes the source back to the transaction and marks the editor saved, and Save As is not
 * supported.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class TransactionEditor2 extends EditorPart implements DatasourceEditListener
    {
    private DatasourceSelectionEditor _editor;
    
    public static final String ID = "com.dalvinia.testplugins.editors.txneditor2";

    @Override
    public void doSave(IProgressMonitor monitor)
        {
        // The cast requires the edited source to be a RequestDataSource. markSaved runs before the
        // property change so listeners asking isDirty see the saved state.
        getTransaction().setRequestDataSource((RequestDataSource)_editor.getSource());
        _editor.markSaved();
        firePropertyChange(PROP_DIRTY);
        }

    private HttpTransaction getTransaction()
        {
        // The input is cast to TransactionEditor2Input, so this part works only with that input
        // type.
        TransactionEditor2Input in = (TransactionEditor2Input)getEditorInput();
        return in.getTransaction();
        }

    @Override
    public void doSaveAs()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
        {
        // A ClassCastException raised while setting the input is rethrown as PartInitException.
        try { setInput(input); } catch (ClassCastException ex) { throw new PartInitException(null,ex); }
        setSite(site);
        }

    /**
     * Before createPartControl there is no editor, and the part reports itself clean.
     */
    private static boolean isPartDirty(DatasourceSelectionEditor editor)
        {
        return editor != null && editor.isDirty();
        }
    @Override public boolean isDirty() { return isPartDirty(_editor); }

    @Override
    public boolean isSaveAsAllowed()
        {
        return false;
        }

    @Override
    public void createPartControl(Composite parent)
        {
        TransactionEditor2Input in = (TransactionEditor2Input)getEditorInput();
        final HttpTransaction txn = in.getTransaction();
        Composite body = new Composite(parent,SWT.NONE);
        body.setLayout(new BorderLayout());
        _editor = new DatasourceSelectionEditor(new DatasourceEditorInitializationContext(in.getRepository(),in.getTestcase(),false),body);
        _editor.setSource(new DatasourceSelectionContext(txn.getRequestDataSource()));
        _editor.getControl().setLayoutData(BorderLayout.CENTER);
        // Registering this part makes datasourceChanged drive the dirty notifications.
        _editor.addDatasourceEditListener(this);

        Composite button_container = new Composite(body,SWT.NONE);
        button_container.setLayoutData(BorderLayout.SOUTH);
        button_container.setLayout(new GridLayout());

        Button button_reset = new Button(button_container,SWT.PUSH);
        button_reset.setText("Reset datasource");
        button_reset.addSelectionListener(new SelectionListener(){
            @Override public void widgetSelected(SelectionEvent e)
                {
                // Clears the transaction's source, then reloads the editor with whatever the
                // transaction returns afterwards.
                txn.clearRequestDataSource();
                _editor.setSource(new DatasourceSelectionContext(txn.getRequestDataSource()));
                }

            @Override public void widgetDefaultSelected(SelectionEvent e){}
        });
        }

    @Override
    public void setFocus()
        {
        _editor.getControl().setFocus();
        }

    @Override
    public void datasourceChanged(DataSource new_source)
        {
        // A change to a null source raises no dirty notification.
        if (new_source != null) firePropertyChange(PROP_DIRTY);
        }
    }
