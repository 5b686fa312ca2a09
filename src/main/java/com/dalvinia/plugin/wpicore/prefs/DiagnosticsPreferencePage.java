/*
 * Preference page for runtime diagnostics. The user types diagnostic setting names, one per line,
 * into a text area. The Activate and Deactivate buttons pass the non-blank, non-comment lines to
 * DebugProperties at once and report how many took effect. Copy puts the current diagnostics log
 * on the clipboard, and Save copies the log file to a chosen path. performOk only stores the raw
 * text in the plugin settings, from which createContents restores it the next time the page opens.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.io.FileUtilities;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DiagnosticsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
  private Text _diagnostic_flags;
  private Label _message_label;
  private Button _activate_button;
  private Button _deactivate_button;
  private Button _copy_button;
  private Button _save_button;

  public DiagnosticsPreferencePage ()
    {
      setPreferenceStore (WpiCore.getDefault ().getPreferenceStore ());
      setImageDescriptor (WPImageCache.getInstance ().getImageDescriptor ("logo16.png"));
      // Settings take effect when a button is pressed, so there is no Apply; OK merely persists
      // the text.
      noDefaultAndApplyButton ();
    }

  public void init (IWorkbench workbench)
    {}

  protected Control createContents (Composite parent)
    {
      Composite composite;
      Label label;

      composite = new SizeLimitedComposite (parent, SWT.NONE, 300, 500);
      GridLayout layout = new GridLayout (1, false);
      layout.verticalSpacing = 10;
      composite.setLayout (layout);

      label = new Label (composite, SWT.NONE);
      label.setText (TextFactory.getText ("DiagnosticsPreferencePage.info.label"));
      label.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false));

      _diagnostic_flags = new Text (composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
      GridData gdata = new GridData ();
      gdata.grabExcessVerticalSpace = true;
      gdata.grabExcessHorizontalSpace = true;
      gdata.horizontalAlignment = GridData.HORIZONTAL_ALIGN_FILL;
      gdata.verticalAlignment = GridData.VERTICAL_ALIGN_FILL;
      // The text area is laid out with FILL_BOTH, taking the remaining space of the single-column
      // grid.
      _diagnostic_flags.setLayoutData (new GridData (GridData.FILL_BOTH));

      {
        // A missing stored value leaves the text area empty.
        String flags = WpiCore.getDefault ().getSettings (SETTINGS_GROUP).get (SETTINGS);
        if (flags != null)
          _diagnostic_flags.setText (flags);
      }

      Composite cButtons = new Composite (composite, SWT.NONE);
      cButtons.setLayoutData (new GridData (GridData.FILL_BOTH));
      BorderLayout blayout = new BorderLayout (0, 0);
      blayout.setInsets (0, 0);
      cButtons.setLayout (blayout);

      {
        Composite c1 = new Composite (cButtons, SWT.NONE);
        // Activate and Deactivate sit on the left edge of the button row, Save and Copy on the
        // right.
        c1.setLayoutData (BorderLayout.WEST);
        c1.setLayout (new RowLayout ());

        _activate_button = new Button (c1, SWT.PUSH);
        _activate_button.setText (TextFactory.getText ("DiagnosticsPreferencePage.button.activate"));
        _activate_button.setToolTipText (TextFactory.getText ("DiagnosticsPreferencePage.button.activate.tooltip"));
        _activate_button.addSelectionListener (this);

        _deactivate_button = new Button (c1, SWT.PUSH);
        _deactivate_button.setText (TextFactory.getText ("DiagnosticsPreferencePage.button.deactivate"));
        _deactivate_button.setToolTipText (TextFactory.getText ("DiagnosticsPreferencePage.button.deactivate.tooltip"));
        _deactivate_button.addSelectionListener (this);
      }

      {
        Composite c2 = new Composite (cButtons, SWT.NONE);
        c2.setLayoutData (BorderLayout.EAST);
        c2.setLayout (new RowLayout ());

        _save_button = new Button (c2, SWT.PUSH);
        _save_button.setText (TextFactory.getText ("DiagnosticsPreferencePage.button.save"));
        _save_button.setToolTipText (TextFactory.getText ("DiagnosticsPreferencePage.button.save.tooltip"));
        _save_button.addSelectionListener (this);

        _copy_button = new Button (c2, SWT.PUSH);
        _copy_button.setText (TextFactory.getText ("DiagnosticsPreferencePage.button.copy"));
        _copy_button.setToolTipText (TextFactory.getText ("DiagnosticsPreferencePage.button.copy.tooltip"));
        _copy_button.addSelectionListener (this);
      }

      // Starts empty; widgetSelected writes the outcome of Activate or Deactivate here.
      _message_label = new Label (composite, SWT.NONE);
      _message_label.setLayoutData (new GridData (GridData.FILL_BOTH));

      return composite;
    }

  public static final String SETTINGS_GROUP = "preference.DiagnosticsPreferencePage";
  public static final String SETTINGS = "settings";

  public boolean performOk ()
    {
      // The full text is stored as typed, comments and blank lines included, and no setting is
      // activated here.
      WpiCore.getDefault ().getSettings (SETTINGS_GROUP).put (SETTINGS, _diagnostic_flags.getText ());
      return true;
    }

  /**
   * Returns the lines to apply. Each line of the text area is trimmed, and empty lines or lines
   * beginning with # are dropped, so '  trace.x  ' becomes 'trace.x' and '  # note' is skipped. A
   * read failure is logged and yields an empty list, which widgetSelected reports as nothing to
   * do.
   */
  private ArrayList <String> createDiagnosticList ()
    {
      ArrayList <String> raw;
      try
        {
          raw = FileUtilities.readTextLines (_diagnostic_flags.getText ());
        }
      catch (IOException e)
        {
          Debug.log.out ("DiagnosticsPreferencePage.widgetSelected()", e);
          return new ArrayList <String> ();
        }
      ArrayList <String> list = new ArrayList <String> ();
      Iterator <String> itr = raw.iterator ();
      while (itr.hasNext ())
        {
          String line = itr.next ();
          line = line.trim ();
          if (! line.startsWith ("#") && line.length () != 0)
            list.add (line);
        }
      return list;
    }

  private void copyLog ()
    {
      // Clipboard contents are paired by position, so data[0] is offered as plain text through
      // transfers[0].
      Object data[] = new Object [1];
      data [0] = WpiCore.getDefault ().getDiagnosticsLogs ();
      Transfer transfers[] = new Transfer [1];
      transfers [0] = TextTransfer.getInstance ();
      WpiCore.getDefault ().getClipboard ().setContents (data, transfers);
    }

  private void saveLog ()
    {
      FileDialog dialog = new FileDialog (getShell (), SWT.SAVE);
      dialog.setFileName ("diagnostic.log");
      String filename = dialog.open ();
      // A null name means the dialog was cancelled.
      if (filename == null)
        return;
      try
        {
          File dest = new File (filename);
          // The cast assumes the logger is a FileAndConsoleLogger. When it has no log file, an
          // empty file is created at the destination instead of a copy.
          File log = ((FileAndConsoleLogger) Debug.log).getLogFile ();
          if (log == null)
            {
              dest.createNewFile ();
            }
          else
            {
              FileUtilities.copyFile (log, dest);
            }
        }
      catch (IOException e)
        {
          // Failures are shown to the user with the exception's localized message.
          MessageDialog.openError (
              getShell (), 
              TextFactory.getText ("DiagnosticsPreferencePage.save.error"),
              e.getLocalizedMessage ()
          );
        }
    }

  public void widgetDefaultSelected (SelectionEvent event)
    {}

  /**
   * Copy and Save return early. Any other source reaches the list handling below, and anything
   * that is not Activate is treated as Deactivate.
   */
  public void widgetSelected (SelectionEvent event)
    {
      if (event.getSource () == _copy_button)
        {
          copyLog ();
          return;
        }
      else if (event.getSource () == _save_button)
        {
          saveLog ();
          return;
        }
      ArrayList <String> list = createDiagnosticList ();
      if (list.size () == 0)
        {
          _message_label.setText (TextFactory.getText ("DiagnosticsPreferencePage.message.nothing"));
          return;
        }

      int count;
      String message;
      if (event.getSource () == _activate_button)
        {
          count = DebugProperties.activateSettings (list, getClass().getClassLoader ());
          message = TextFactory.getText ("DiagnosticsPreferencePage.message.activate", new Object[] {count});
        }
      else
        {
          count = DebugProperties.deactivateSettings (list, getClass().getClassLoader ());
          message = TextFactory.getText ("DiagnosticsPreferencePage.message.deactivate", new Object[] {count});
        }
      // The count is the number of settings applied, and the rest are reported as failed; for
      // example, 5 lines with 3 applied appends a failure note for 2.
      if (count < list.size ())
        message += " " + TextFactory.getText (
            "DiagnosticsPreferencePage.message.failed",
            new Object[] {list.size () - count}
        );
      _message_label.setText (message);
    }
}
