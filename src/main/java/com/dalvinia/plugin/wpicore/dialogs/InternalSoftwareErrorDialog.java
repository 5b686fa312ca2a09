/*
 * Shows an internal-error message with a localized prompt beneath it, and when the user confirms,
 * opens a support-request wizard carrying that message and the related HTTP test case. The
 * constructor only stores the two values; createDialogAreaControl lays out the labels and
 * okPressed passes the values to SupportWizard.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.WpiWizardDialog;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.swt.Spacer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class InternalSoftwareErrorDialog extends WpiTitleAreaDialog
{
   public InternalSoftwareErrorDialog(Shell parent_shell, String user_message, HTTPTestCase testcase)
   {
      super(parent_shell, "c.w.p.w.d.InternalSoftwareErrorDialog");

      _user_message = user_message;
      _testcase     = testcase;
   }

   /**
    * Builds a one-column grid holding the caller's message, a 15 by 15 spacer, then the localized
    * prompt; the returned container becomes the dialog's content area.
    */
   protected Control createDialogAreaControl(Composite parent)
   {
      GridLayout default_grid_layout = new GridLayout(1, false);
      // This layout data fills horizontally but takes no extra vertical space, and the container
      // is indented 10 pixels on both axes.
      GridData   default_layout_data = new GridData(GridData.FILL, GridData.FILL, true, false);
      
      default_layout_data.horizontalIndent = 10;
      default_layout_data.verticalIndent   = 10;

      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      // Setup the primary container.
      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      Composite container = new Composite(parent, SWT.NONE);
      container.setLayoutData(default_layout_data);
      container.setLayout(default_grid_layout);

      
      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      // Setup appropriate style and title labels.
      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      Label message_label = new Label(container, SWT.NONE);
      
      message_label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
      message_label.setText      (_user_message);
      
      
      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      // Add a bit of space between the title and the body.
      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      Spacer spacer = new Spacer(container, 15, 15);
      spacer.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
      
      
      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      // Setup the main body text.
      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      Label prompt_label = new Label(container, SWT.NONE);
      
      prompt_label.setText(TextFactory.getText("InternalSoftwareErrorDialog.prompt"));
      prompt_label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
      
      return(container);
   }
   
   /**
    * The dialog's own OK handling runs first, then the wizard opens in a new dialog on getShell();
    * the message also fills the first argument of the localized request description.
    */
   protected void okPressed()
   {
      super.okPressed();
      
      SupportWizard wizard = new SupportWizard(TextFactory.getText("InternalSoftwareErrorDialog.title"),
                                               TextFactory.getText("InternalSoftwareErrorDialog.support_request_description", new Object[] { _user_message }),
                                               _testcase,
                                               false);
      
      WpiWizardDialog dialog = new WpiWizardDialog(getShell(), wizard);
      
      dialog.open();
   }
   
   /**
    * Kept as given for okPressed, which passes both values to the wizard.
    */
   private String _user_message;
   private HTTPTestCase _testcase;
}
