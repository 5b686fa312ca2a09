/*
 * Shows a modal error-style title dialog with a single message label telling the user a chart has
 * nothing to show. Title and message are set after the title area exists. The dialog area holds a
 * padded panel with the label. Trace output from creating, confirming and closing the dialog is
 * written only when the debug property is on.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ChartEmptyDialog extends TitleAreaDialog{

    /**
     * Read once when the class loads; it is public and mutable, so tracing can also be switched at
     * run time.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("ChartEmptyDialog.progress");
    
    
    
    public ChartEmptyDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(18544);
    }

    @Override
    protected Control createContents(Composite parent) {
        // The title area only exists after super.createContents, so setTitle and setMessage must
        // come after this call.
        Control result = super.createContents(parent);
        
	    setTitle(TextFactory.getText("Attention!"));
	    setMessage(TextFactory.getText("ChartEmptyDialog.description"), IMessageProvider.ERROR);

	    
        return result;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        if (_debug_progress)
            Debug.log.out("ChartEmptyDialog.createDialogArea() -");
        
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        
        container.setLayout(new BorderLayout());    
        
        Composite panel = new Composite(container, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        // Pads the panel by 20 pixels on every side inside the border layout.
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        panel.setLayout(layout);
        
        
        Composite messageContainer = new Composite(panel, SWT.NONE);
        messageContainer.setLayout(new GridLayout(1, false));
        messageContainer.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true, false));
        
    

        Label labelMessage = new Label(messageContainer, SWT.NONE);
	    labelMessage.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
	    labelMessage.setText(TextFactory.getText("ChartEmptyDialog.message"));
	    
	    
        // Lays out the panel once all children exist so the label gets its size before the dialog
        // is measured.
        panel.layout();        
        
        return area;
    }
    @Override
    public boolean close() {
        if (_debug_progress)
            Debug.log.out("ChartEmptyDialog.close() -");
        
        return super.close();
    }
    
    @Override
    protected void okPressed() {
        if (_debug_progress)
            Debug.log.out("ChartEmptyDialog.okPressed() -");
        
        // Sets OK explicitly before closing, so callers of open() see OK.
        setReturnCode(OK);
        close();
    }
    
    
}
