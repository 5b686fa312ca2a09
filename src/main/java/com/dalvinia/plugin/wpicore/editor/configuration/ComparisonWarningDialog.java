/*
 * Shows a remember-choice dialog with one extra checkbox that decides whether the editor's replays
 * get removed. The checkbox state is kept in _remove_replays. widgetSelected sets it as the user
 * toggles the box, and performOkAction reads it and calls the editor's removeReplays when it is
 * true. getActionToRemember and getRememberedAction translate between return codes and the stored
 * actions 10 and 11, so restoring a remembered choice also restores the flag.
 */
package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The Comparison warning dialog allows the user to remove replays from a WPE editor instance.
 * 
 */
public class ComparisonWarningDialog extends RememberChoiceDialog implements SelectionListener
{
    private Button _remove_replays_button = null;
    // the editor whose replays get removed
    WPEditor _editor;
    private boolean _remove_replays = false;

    /**
     * Stored action codes are kept distinct from the return codes 1 and 2, so one remembered value
     * records both return code 1 and the checkbox state.
     */
    private final static int ACTION_OK_AND_REMOVE = 10;
    private final static int ACTION_OK_AND_LEAVE = 11;

    
    public ComparisonWarningDialog(WPEditor editor)
    {
        super(editor.getSite().getShell(), "c.w.p.w.e.c.ComparisonWarningDialog");
        _editor = editor;
    }

    
    protected void addAdditionalControls(Composite comp, int indent)
    {
        // now we have a checkbox
        _remove_replays_button = new Button(comp, SWT.CHECK);
        _remove_replays_button.setText(TextFactory.getText("ComparisonWarningDialog.remove_replays"));
        _remove_replays_button.addSelectionListener(this);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalIndent = indent;
        _remove_replays_button.setLayoutData(gridData);
    }


    protected int getActionToRemember(int returnCode)
    {
        // Return code 1 with the box ticked maps to 10, and with it unticked maps to 11; any other
        // code maps to 2.
        if ( returnCode == 1)
        {
            if ( _remove_replays )
            {
                return ACTION_OK_AND_REMOVE;
            }
            else
            {
                return ACTION_OK_AND_LEAVE;
            }
        }
        return 2;
    }
    

    public int getRememberedAction(int returnCode)
    {
        // Reverses the mapping: 10 sets the flag and yields 1, 11 yields 1 without touching the
        // flag, and anything else clears the flag and yields 2.
        switch (returnCode)
        {
        case ACTION_OK_AND_REMOVE:
            _remove_replays = true;
            return 1;
        case ACTION_OK_AND_LEAVE:
            return 1;
        default:
            _remove_replays = false;
            break;
        }
        return 2;
    }


    protected void performOkAction()
    {
        if (_remove_replays)
        {
            _editor.removeReplays();
        }
    }


    // SelectionListener methods
    @Override
    public void widgetDefaultSelected(SelectionEvent event)
    {
    }


    @Override
    public void widgetSelected(SelectionEvent event)
    {
        _remove_replays = _remove_replays_button.getSelection();
    }
}
