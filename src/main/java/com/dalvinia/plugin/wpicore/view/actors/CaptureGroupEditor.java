package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Owns a fixed set of MAX_BOXES edit boxes, of which only the first _num_visible_boxes are shown
 * and reported.
 */
public class CaptureGroupEditor
{
  public CaptureGroupEditor (Composite parent_composite, Repository repository, HTTPTestCase testcase)
  {
    _parent = new Composite (parent_composite, SWT.NONE);
    _parent.setLayout (new GridLayout (2, false));
    //
    // Create all of the boxes; setNumberOfVisibleBoxes hides the ones
    // that are not needed.
    //
    _boxes = new CaptureGroupEditBox[MAX_BOXES];
    // All boxes are built up front. Changing the count only hides or shows them, so hidden boxes
    // keep their contents.
    for (int i = 0; i < _boxes.length; i++) {
      _boxes[i] = new CaptureGroupEditBox (_parent, i, repository, testcase);
      // Each box spans both columns of the two-column grid.
      _boxes[i].getControl ().setLayoutData (new GridData (SWT.FILL, SWT.BEGINNING, true, false,2,1));
    }
    //
    Composite button_box = new Composite (_parent, SWT.NONE);
    button_box.setLayoutData (new GridData (SWT.CENTER, SWT.CENTER, false, false,2,1));
    button_box.setLayout (new GridLayout (2, false));
    //
    _minus = new Button (button_box, SWT.PUSH);
    _plus = new Button (button_box, SWT.PUSH);
    _plus.setImage (WPImageCache.getInstance ().getImage ("add_button.gif"));
    _minus.setImage (WPImageCache.getInstance ().getImage ("delete_button.gif"));
    _plus.addSelectionListener (new SelectionListener () 
    {
      public void widgetDefaultSelected (SelectionEvent selectionevent)
      {
      }

      public void widgetSelected (SelectionEvent selectionevent)
      {
        // Out-of-range values are clamped by setNumberOfVisibleBoxes.
        setNumberOfVisibleBoxes (_num_visible_boxes + 1);
      }
    });
    //
    _minus.addSelectionListener (new SelectionListener () 
    {
      public void widgetDefaultSelected (SelectionEvent selectionevent)
      {
      }

      public void widgetSelected (SelectionEvent selectionevent)
      {
        setNumberOfVisibleBoxes (_num_visible_boxes - 1);
      }
    });
    //
    _plus.setToolTipText (TextFactory.getText ("CaptureGroupEditor.add_remove_capture_group"));
    _minus.setToolTipText (TextFactory.getText ("CaptureGroupEditor.add_remove_capture_group"));
    //
    // fire events if there is any modification to the set of boxes, this way
    // the parent panel can be easily notified.
    //
    Listener event_relay_addeditbox_listener = new Listener () 
    {
      public void handleEvent (Event event)
      {
        fireEvent (event);
      }
    };
    //
    for (CaptureGroupEditBox box : _boxes) 
      box.addListener (event_relay_addeditbox_listener);
  }


  /**
   * Changes the number of visible regions.
   *
   * @param n the number of capture group boxes to be visible.
   */

  public void setNumberOfVisibleBoxes (int n)
  {
    // Clamps to the range 1..MAX_BOXES. For example, an empty list passed to setVariableNames
    // still leaves one box visible.
    if (n > MAX_BOXES) n = MAX_BOXES;
    if (n < 1) n = 1;
    _plus.setEnabled (n < MAX_BOXES);
    _minus.setEnabled (n > 1);
    _num_visible_boxes = n;
    for (int i = 0; i < _boxes.length; i++) {
      if (i < n) {
        _boxes[i].getControl ().setVisible (true);
        ((GridData)_boxes[i].getControl ().getLayoutData ()).exclude = false;
      } else {
        _boxes[i].getControl ().setVisible (false);
        ((GridData)_boxes[i].getControl ().getLayoutData ()).exclude = true;
      }
    }
    //
    setCanAddDataSource (checkCanAddDataSource ());
    //
    layoutAncestors ();
    //
    fireEvent (null);
  }


  /**
   * Lays out this control and each of its ancestors.
   */

  private void layoutAncestors()
  {
    // Iterate through our parents, and layout each one.
    // this will cause any laying out necessary to get
    // these regions to draw only what is necessary
    // in accordance with the layout algorithm.
    //
    Composite searcher = _parent;
    // Lays out every ancestor until getParent returns null, so enclosing composites resize to the
    // new number of boxes.
    do {
      searcher.layout ();
      searcher = searcher.getParent ();
    } while (searcher != null);
  }


  public Composite getControl ()
  {
    return _parent;
  }


  /**
   * Returns an array of the user state variables in this UI for the visible
   * boxes.  The array is the size of the visible boxes, and if a box is set
   * to "match against datasource", the corresponding array element is null.
   *
   * @return an array of the user state variables in this UI for the visible
   * boxes
   */

  public String[] getVariableNames ()
  {
    // The result length equals the visible count, not MAX_BOXES.
    String[] varnames= new String[_num_visible_boxes];
    for (int i = 0; i < _num_visible_boxes; i++)
      varnames[i] = _boxes[i].getUserStateVariableName ();
    return varnames;
  }


  /**
   * Returns an array of the datasources in this UI for the visible
   * boxes.  The array is the size of the visible boxes, and if a box is set
   * to "store in user state variable", the corresponding array element
   * is null.
   *
   * @return an array of the datasources in this UI for the visible
   * boxes.
   */

  public DataSource[] getDatasources ()
  {
    DataSource[] datasources = new DataSource[_num_visible_boxes];
    for (int i = 0; i < _num_visible_boxes; i++) {
      datasources[i] = _boxes[i].getDataSource ();

    }
    return datasources;
  }


  /**
   * The maximum number of capture group boxes.
   */

  private static final int MAX_BOXES = 15;


  /**
   * Allows a listener to be called for any event of the set of boxes under
   * management.
   *
   * @param listener the listener to be called
   */

  public void addListener (Listener listener)
  {
    _listeners.add (listener);
  }


  /**
   * Verifies that all the visible capture groups have been filled in.
   *
   * @return     true if and only if all the visible capture groups have been
   *             filled in.
   */

  public boolean verifyVariableNamesFilled ()
  {
    for (int i = 0; i < _num_visible_boxes; i++) {
      // In store mode getUserStateVariableName returns the text field's contents, so trim is
      // applied to a value. Boxes in datasource mode are not checked.
      if (_boxes[i].getCaptureGroupMode () == CaptureGroupEditBox.CaptureGroupMode.STORE_USER_STATE_VARIABLE &&_boxes[i].getUserStateVariableName ().trim ().isEmpty ())
        return false;
    }
    return true;
  }


  /**
   * Sets the visible variable names in the boxes.
   *
   * @param variable_names a list of strings containing the capture group names
   */

  public void setVariableNames (ArrayList<String> variable_names)
  {
    // A null entry leaves that box's earlier content and mode unchanged. Entries beyond MAX_BOXES
    // are ignored here and clamped below.
    for (int i = 0; i < _boxes.length && i < variable_names.size (); i++) 
      if (variable_names.get (i) != null)
        _boxes[i].setUserStateVariableName (variable_names.get (i));
    setNumberOfVisibleBoxes (variable_names.size ());
  }


  /**
   * Checks whether at least two visible boxes store to a user state variable,
   * which is needed to allow a datasource to be added.
   */

  private boolean checkCanAddDataSource ()
  {
    int variable_count = 0; 
    for (int i = 0; i < _num_visible_boxes; i++) 
      if (_boxes[i].getCaptureGroupMode () == CaptureGroupEditBox.CaptureGroupMode.STORE_USER_STATE_VARIABLE)
          variable_count++;
    // For example, three visible boxes with two in store mode gives true. Switching one of those
    // to datasource mode leaves one, which disables the combo on every store-mode box.
    return variable_count >= 2;
  }


  /**
   * Enables or disables switching the boxes to datasource mode, and updates
   * the remove button accordingly.
   *
   * @param canAdd
   */

  private void setCanAddDataSource (boolean canAdd)
  {
    for (CaptureGroupEditBox r : _boxes)
      r.setCanAddDataSource (canAdd);
    // Remove is enabled only when more than one box is visible and either adding a datasource is
    // allowed or the last visible box is already in datasource mode.
    _minus.setEnabled (_num_visible_boxes > 1 && (canAdd ||_boxes[_num_visible_boxes-1].getCaptureGroupMode () == CaptureGroupEditBox.CaptureGroupMode.MATCH_DATASOURCE));
  }


  /**
   * Sets the visible datasources in the boxes.
   *
   * @param datasources a list of datasources for the capture groups
   */

  public void setDataSources (ArrayList<DataSource> datasources)
  {
    // A null entry leaves that box's earlier content and mode unchanged.
    for (int i = 0; i < _boxes.length && i < datasources.size (); i++) {
      if (datasources.get (i) != null)
        _boxes[i].setDatasource (datasources.get (i));
    }
    setNumberOfVisibleBoxes (datasources.size ());
  }


  private void fireEvent (Event e)
  {
    // Enable states are recomputed before the listeners run, so they see the updated buttons and
    // combos.
    setCanAddDataSource (checkCanAddDataSource ());
    for (Listener listener : _listeners)
      listener.handleEvent (e);
  }


////////////////////////////////////////////////////////////////////////////////
////////////////////////////////   DATA   //////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////


  private int _num_visible_boxes = 1;
  private final Composite _parent;
  private final CaptureGroupEditBox[] _boxes;
  private final Button _plus;
  private final Button _minus;
  private final ArrayList<Listener> _listeners = new ArrayList<Listener> ();
}
