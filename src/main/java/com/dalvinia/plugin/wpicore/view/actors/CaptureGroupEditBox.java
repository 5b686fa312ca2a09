package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditDialog;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.view.fields2.UnconfiguredDatasourceEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A UI for editing the contents of a capture group.  It allows the user to
 * select one of two modes.
 * <ul>
 * <li>Storing the capture group (if any) in a user state variable
 * <li>Matching the capture group (if any) against a datasource
 * </ul>
 *
 * The actual manager of the set of boxes is {@link CaptureGroupEditor}
 */

public class CaptureGroupEditBox
{

  /**
   * @param parent_composite an existing composite, that will be the parent
   *                         of this one.
   * @param index            the index of the user state variable associated with this box, e.g.
   *                         0, 1, 2, etc.  This is just used for display.
   * @param repository       allows DataSourceEditorEntries to access the Repository.
   * @param testcase         allows DataSourceEditorEntries to access the HTTPTestCase.
   */

  public CaptureGroupEditBox (Composite parent_composite, final int index, Repository repository, HTTPTestCase testcase)
  {
    // Keeps the repository and testcase so the datasource dialog opened from this box can be given
    // them.
    _repository = repository;
    _testcase = testcase;
    _parent = new Composite (parent_composite, SWT.NONE);
    _parent.setLayout (new GridLayout (4, false));
    //
    // Label showing the one-based number of this capture group, e.g. "1."
    //
    Label index_field = new Label (_parent, SWT.NONE);
    // index is zero-based, so box 0 is labelled "1.".
    index_field.setText (Long.toString (index + 1) + ".");
    index_field.setLayoutData (new GridData (SWT.BEGINNING, SWT.CENTER, false, false));
    //
    _combo = new Combo (_parent, SWT.READ_ONLY);
    // The order of these two entries sets the selection indices: 0 stores to a variable and 1
    // matches a datasource. setCaptureGroupMode and getCaptureGroupMode depend on this order.
    _combo.add (TextFactory.getText ("CaptureGroupEditPane.store_to_user_state_variable"));
    _combo.add (TextFactory.getText ("CaptureGroupEditPane.match_against_data_source"));
    _combo.addSelectionListener (new SelectionListener ()
    {
      public void widgetDefaultSelected (SelectionEvent selectionevent)
      {


      }

      public void widgetSelected (SelectionEvent selectionevent)
      {
        updateCaptureGroupMode ();
      }
    });
    // The two fields (one for the user state variable name, and one for the datasource)
    // are stacked on one another using a StackLayout.
    _stack = new Composite (_parent, SWT.NONE);
    // Both mode panels are children of _stack, and only the one set as topControl is shown. The
    // other panel keeps its contents while it is hidden.
    _stack.setLayout (new StackLayout ());
    _stack.setLayoutData (new GridData (SWT.FILL, SWT.BEGINNING, true, false));
    // Box for the user state variable name
    _user_state_variable_box = new Composite (_stack, SWT.NULL);
    _user_state_variable_box.setLayout (new GridLayout (1, false));
    _user_state_variable_name = new Text (_user_state_variable_box, SWT.BORDER);
    _user_state_variable_name.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
    // The control for selecting the datasource
    _edit_datasource = new SelectableDatasourceField (null, true);
    // Starts with a user-state source so that _source is non-null until the dialog replaces it.
    _edit_datasource.setDatasource (new UserStateSource (DataSourceInitializer.createUserInitiatedContext (),""));
    // This is called last because it reads _edit_datasource._body and the layouts of _stack and
    // _parent, which must already exist.
    setCaptureGroupMode (CaptureGroupMode.STORE_USER_STATE_VARIABLE);
  }


  /**
   * The two different ways to set the capture group mode.
   */

  public static enum CaptureGroupMode 
  {
    STORE_USER_STATE_VARIABLE,
    MATCH_DATASOURCE
  };


  /**
   * Changes the capture group mode.
   *
   * @param capturegroupmode an enumeration specifying whether the capture group is
   *                         stored in a user state variable or matched against a data source.
   */

  public void setCaptureGroupMode (CaptureGroupMode capturegroupmode)
  {
    switch (capturegroupmode) 
    {
      case STORE_USER_STATE_VARIABLE:
        _combo.select (0);
        ((StackLayout)_stack.getLayout ()).topControl = _user_state_variable_box;
        break;
      case MATCH_DATASOURCE:
        _combo.select (1);
        ((StackLayout)_stack.getLayout ()).topControl = _edit_datasource._body;
        break;
    }
    // Re-applies the stored flag because whether the combo is enabled also depends on the
    // selection just made.
    setCanAddDataSource (_can_add_datasource);
    // StackLayout only shows a new topControl after its composite is laid out again.
    _stack.layout ();
    _parent.layout ();
  }



  private void updateCaptureGroupMode ()
  {
    setCaptureGroupMode (getCaptureGroupMode ());
  }


  /**
   * Returns the current mode.
   *
   * @return     an enumeration specifying whether the capture group is stored in a
   *             user state variable or matched against a data source.
   */

  public CaptureGroupMode getCaptureGroupMode ()
  {
    // A selection index of -1 (nothing selected) falls through to the logged default below.
    switch (_combo.getSelectionIndex ()) {
      case 0:
        return CaptureGroupMode.STORE_USER_STATE_VARIABLE;
      case 1:
        return CaptureGroupMode.MATCH_DATASOURCE;
    }
    Debug.log.out ("CaptureGroupEditBox: no case statement");
    return CaptureGroupMode.STORE_USER_STATE_VARIABLE;
  }


  /**
   * Sets the user state variable name.  This automatically calls {@link setCaptureGroupMode}.
   *
   * @param name  the name of the user state variable
   */

  public void setUserStateVariableName (String name)
  {
    setCaptureGroupMode (CaptureGroupMode.STORE_USER_STATE_VARIABLE);
    try {
      // Modify events raised by this setText are swallowed by the wrapper in addListener. The
      // finally block clears the flag even if setText throws.
      _is_modify_region = true;
      // Leaves the field untouched when it already holds the requested text.
      if (!_user_state_variable_name.getText ().equals (name)) 
        _user_state_variable_name.setText (name);
    }
    finally {
      _is_modify_region = false;
    }
  }


  /**
   * Sets the datasource for this capture group.  This automatically calls {@link setCaptureGroupMode}.
   *
   * @param datasource  the datasource of the user state variable
   */

  public void setDatasource (DataSource datasource)
  {
    // Switching the mode happens outside the guarded region.
    setCaptureGroupMode (CaptureGroupMode.MATCH_DATASOURCE);
    try {
      _is_modify_region = true;
      _edit_datasource.setDatasource (datasource);
    }
    finally {
      _is_modify_region = false;
    }
  }


  /**
   * Returns the user state variable name.  This returns null if the capture group
   * mode is not set to {@link CaptureGroupMode#STORE_USER_STATE_VARIABLE}.
   *
   * @return  the name of the user state variable
   */

  public String getUserStateVariableName ()
  {
    // Only the active mode's value is returned. Text left in the hidden variable field is ignored.
    if (getCaptureGroupMode () == CaptureGroupMode.STORE_USER_STATE_VARIABLE)
      return _user_state_variable_name.getText ();
    else
      return null;
  }


  /**
   * Returns the datasource.  This returns null if the capture group
   * mode is not set to {@link CaptureGroupMode#MATCH_DATASOURCE}.
   *
   * @return  the datasource, or null if one has not been set
   */

  public DataSource getDataSource ()
  {
    // This can still be null in datasource mode if the dialog accepted a null source.
    if (getCaptureGroupMode () == CaptureGroupMode.MATCH_DATASOURCE)
      return _edit_datasource._source;
    else
      return null;
  }


  /**
   * Returns the SWT control for this capture group.
   *
   * @return  the SWT control for this capture group
   */

  public Control getControl ()
  {
    return _parent;
  }


  /**
   * A composite that includes a button and text box for selecting a datasource.
   */

  private class SelectableDatasourceField
  {
    private final Composite _body;
    private final boolean _required;
    private final Text _text;
    private DataSource _source;


    /**
     * Creates a new datasource selection control.
     *
     * @param label_text the text for the label to the left of the datasource field.
     *                   pass this as null to omit the field.
     * @param required   a boolean that is true if selecting a data source is required
     *                   and false if it is optional.  If it is optional, the "deselect"
     *                   option will be available.
     */

    SelectableDatasourceField (String label_text, final boolean required)
    {
      // Parented on _stack so that _body can serve as that StackLayout's topControl.
      _body = new Composite (_stack, SWT.NONE);
      _body.setLayout (new GridLayout (3, false));
      _body.setLayoutData (new GridData (SWT.FILL, SWT.BEGINNING, true, false));
      //
      _required = required;
      //
      if (label_text != null) 
      {
        Label label = new Label (_body, SWT.NONE);
        label.setText (TextFactory.getText (label_text));
        label.setLayoutData (new GridData (SWT.FILL, GridData.CENTER, false, false));
      }
      //
      _text = new Text (_body, SWT.BORDER);
      _text.setEditable (false); // this is not to be edited, only pressing the edit button below is to alter it
      _text.setLayoutData (new GridData (SWT.FILL, GridData.CENTER, true, false));
      Button edit_button = new Button (_body, SWT.PUSH);
      edit_button.setImage (WPImageCache.getInstance ().getImage ("edit.gif"));
      edit_button.setLayoutData (new GridData (GridData.CENTER, GridData.CENTER, false, false));
      edit_button.addSelectionListener (new SelectionAdapter () 
      {
        public void widgetSelected (SelectionEvent selectionEvent)
        {
          DataSourceEditorEntry.Factory factory = new DataSourceEditorEntry.Factory () 
          {
            public DataSourceEditorEntry[] createEntries ()
            {
              DataSourceEditorEntry result[] = new DataSourceEditorEntry[] {
                DataSourceEditorEntry.createTextConstantEditorEntry (), DataSourceEditorEntry.createDatasetEditorEntry (), DataSourceEditorEntry.createUserStateEditorEntry () };
              // When a source is optional, the unconfigured entry is placed first in the dialog's
              // list.
              if (!_required)
                result = ArrayUtils.insert (result, UnconfiguredDatasourceEditor.createUnconfiguredEntry (), 0);
              return result;
            }
          };
          DatasourceEditorInitializationContext initialization_cx =
            new DatasourceEditorInitializationContext (_repository, _testcase, factory, false);
          DatasourceEditDialog dialog = new DatasourceEditDialog (((Control)selectionEvent.widget).getShell (), initialization_cx, _source);
          // A null result is accepted, and setDatasource then shows an empty field.
          dialog.setNullSourceOk (true);
          dialog.setBlockOnOpen (true);
          boolean ok = dialog.open () == Window.OK;
          // This resolves to this field's own setDatasource, not the outer class's. The mode is
          // therefore not changed, _is_modify_region stays false, and the Modify event from _text
          // reaches listeners as a user edit.
          if (ok) 
            setDatasource (dialog.getDataSource ());
        }
      });
    }


    /**
     * sets the datasource of this field.  This method is public, but the top class
     * method setDatasource should be called so that {@link CaptureGroupEditBox#setCaptureGroupMode}
     * is called first, and the correct field is put on top.
     *
     * @param source  the new datasource
     */

    public void setDatasource (DataSource source)
    {
      _source = source;
      // The text always mirrors _source, which lets listeners detect datasource changes through
      // Modify events on _text.
      if (_source != null)
        _text.setText (_source.toString ());
      else
        _text.setText ("");
    }


    public DataSource getDatasource ()
    {
      return _source;
    }
  }


  /**
   * The listener is notified of combo selections and of edits to either field, except for changes
   * made through setUserStateVariableName or setDatasource.
   */
  public void addListener (final Listener listener)
  {
    //
    // Events raised while this box is being set programmatically
    // are not passed on to the listener.
    //
    Listener wrapper = new Listener () 
    {
      public void handleEvent (Event event)
      {
        if (!_is_modify_region)
          listener.handleEvent (event);
      }
    };
    //
    _combo.addListener (SWT.Selection, wrapper);
    _user_state_variable_name.addListener (SWT.Modify, wrapper);
    // Datasource changes are observed only through the Modify events of this read-only text.
    _edit_datasource._text.addListener (SWT.Modify, wrapper);
  }


  public void setCanAddDataSource (boolean canAddDataSource)
  {
    _can_add_datasource = canAddDataSource;
    // The combo stays enabled while this box is in datasource mode even when adding is disallowed,
    // so the user can still switch it back to a variable.
    _combo.setEnabled (_can_add_datasource || _combo.getSelectionIndex () == 1);
  }


////////////////////////////////////////////////////////////////////////////////
////////////////////////////////   DATA   //////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////


  private boolean _is_modify_region = false;
  private final Composite _parent;
  private final Composite _stack;
  private final Combo _combo;
  private final Text _user_state_variable_name;
  private final SelectableDatasourceField _edit_datasource;
  private Repository _repository;
  private HTTPTestCase _testcase;
  private boolean _can_add_datasource = true;
  private final Composite _user_state_variable_box;
}
