/*
 * Modal dialog that hosts a DatasourceSelectionEditor for one data source and keeps the last
 * source that editor reports. Each change report updates the held source and the OK button. OK is
 * enabled for a non-null source, or for any report once setNullSourceOk(true) has been called.
 * getDataSource is meant to be read after the dialog closes, and it returns the constructor's
 * source if no change was reported.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DatasourceEditDialog extends WpiTitleAreaDialog
{
    public DatasourceEditDialog(Shell parent, DatasourceEditorInitializationContext init_context, DataSource current_ds)
    {
        super(parent);
        _init_context = init_context;
        _current_source = current_ds;
    }

    protected Control createDialogAreaControl(Composite parent)
    {
        _editor = new DatasourceSelectionEditor(_init_context, parent);
        _editor.setSource(new DatasourceSelectionContext(_current_source));
        _editor.addDatasourceEditListener(new DatasourceEditListener()
        {
            public void datasourceChanged(DataSource new_ds)
            {
                _current_source = new_ds;
                // The flag is read at each event, so setNullSourceOk only affects reports that
                // arrive after it is called.
                setOkEnabled(_null_source_ok || (new_ds != null));
            }
        });
        return _editor.getControl();
    }

    protected void setInitialButtonState()
    {
        // OK stays disabled until the listener above sees a change, so accepting the dialog needs
        // at least one report from the editor.
        setOkEnabled(false);
    }

    public DataSource getDataSource()
    {
        return _current_source;
    }
    
    public void setNullSourceOk(boolean null_source_ok)
    {
        _null_source_ok = null_source_ok;
    }

    private boolean _null_source_ok = false;
    private DataSource _current_source = null;
    private final DatasourceEditorInitializationContext _init_context;
    private DatasourceSelectionEditor _editor;
}
