/*
 * Shows a resizable list of DetailedError entries in a two-column table, one row per error added.
 * addError appends on the UI thread and refreshes the viewer, and the first error added sets the
 * shell title. The content provider reads the shared list directly, so that list is the only
 * source of rows. Only an OK button is offered.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.dalvinia.util.DetailedError;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Error dialog for when multiple, different errors are possible.
 * The dialog title is taken from the first error added; the table lists
 * every error added.
 */
public class MultiDetailedErrorDialog extends Dialog
{
  public MultiDetailedErrorDialog( Shell parentShell )
  {
    super( parentShell );
  }
  
  /**
   * Blocks the calling thread until the UI thread has appended the error, so it may be called from
   * a worker thread; the shell and viewer must already exist, meaning the dialog area has been
   * created.
   */
  public void addError( final DetailedError e )
  {
    this.getShell().getDisplay().syncExec( new Runnable() {
      @Override
      public void run()
      {
        _errors.add(e);
        _viewer.refresh();
        if( _errors.size() == 1)
        {
          // set the title of the dialog once- the first error encountered
          getShell().setText( e.getDescription() );
        }
      }
    });
  }
  
  
  
  @Override
  protected boolean isResizable()
  {
    return true;
  }
  
  @Override
  protected Point getInitialSize()
  {
    // Fixed opening size in pixels, 1024 wide by 480 high; isResizable lets the user change it.
    return new Point( 1024, 480 );
  }

  @Override
  public Control createDialogArea(Composite parent)
  {
    parent.setLayout( new GridLayout(1,false) );
    Composite comp = new Composite(parent, SWT.NONE);
    
    comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,true));
    TableColumnLayout table_layout = new TableColumnLayout();
    comp.setLayout( table_layout );

    _viewer = new TableViewer(comp, SWT.NONE);
    TableColumn col0 = new TableColumn( _viewer.getTable(), SWT.LEFT);
    // The weights split the width 30 to 70 between the two columns; the first column can be
    // resized by the user and the second cannot.
    table_layout.setColumnData( col0, new ColumnWeightData(30,true) );
    
    TableColumn col1 = new TableColumn( _viewer.getTable(), SWT.LEFT);
    table_layout.setColumnData( col1, new ColumnWeightData(70,false) );
    
    _viewer.setContentProvider(new IStructuredContentProvider()
    {  
      @Override
      public void dispose()
      {
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
      {
      }

      @Override
      public Object[] getElements(Object inputElement)
      {
        // Returns a snapshot array of the list at each refresh, so the rows reflect every error
        // added up to that call.
        return _errors.toArray();
      }
    });
    
    _viewer.setLabelProvider(new ITableLabelProvider()
    {
      @Override
      public void addListener(ILabelProviderListener listener) {}
      @Override
      public void dispose() {}
      @Override 
      public boolean isLabelProperty(Object element, String property) { return false; }
      @Override
      public void removeListener(ILabelProviderListener listener) {}

      @Override
      public Image getColumnImage(Object element, int columnIndex)
      {
        return null;
      }

      @Override
      public String getColumnText(Object element, int columnIndex)
      {
        DetailedError e = (DetailedError)element;
        // Column 0 shows the long description and column 1 the detailed description; any other
        // index yields an empty string.
        if( columnIndex == 0 )
        {
          return e.getLongDescription();
        }
        else if( columnIndex == 1 )
        {
          return e.getDetailedDescription();
        }
        return "";
      }
    });
    // The input is the same list the content provider reads, so addError only needs a refresh, not
    // a new input.
    _viewer.setInput( _errors );
    return _viewer.getControl();
  }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    // Replaces the default OK and Cancel pair with a lone default OK button.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }
  
  /**
   * Changed only inside addError's syncExec block, so its reads and writes happen on the UI
   * thread.
   */
  private final ArrayList<DetailedError> _errors = new ArrayList<DetailedError>();
  private TableViewer _viewer;
}
