/*
 * Shows a custom tooltip shell for the Table or Tree cell under the mouse in the tracked
 * composite. One listener on the composite opens the tip on hover and closes it on mouse move, key
 * down or dispose. The text comes from the TooltipProvider and falls back to the cell's own text.
 * A second listener on the tip's label closes the tip when the mouse leaves it. On a click, that
 * listener selects the hovered item, fires a Selection event on the table or tree, then closes the
 * tip. dispose closes any open tip and detaches the four composite listeners.
 */
package com.dalvinia.swt;

import com.dalvinia.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class TooltipController {

  public TooltipController(Composite mouseTracker,
      TooltipProvider tipProvider, int numberColComponents) {
    _parent = mouseTracker;
    _provider = tipProvider;
    // Columns searched when hit-testing the hovered cell; zero or less means column 0 is used
    // without a test.
    this.NUMBER_COLS = numberColComponents;
    // setupTooltip reads _parent and _provider, so both must be assigned first.
    setupTooltip();
  }
  
  public void dispose() {
    Event closeEvent = new Event();
    closeEvent.type = SWT.Dispose;
    // A synthetic Dispose event runs the close branch, so an open tip shell is disposed before the
    // listeners are removed.
    _tableListener.handleEvent(closeEvent);
    _parent.removeListener(SWT.Dispose, _tableListener);
    _parent.removeListener(SWT.KeyDown, _tableListener);
    _parent.removeListener(SWT.MouseMove, _tableListener);
    _parent.removeListener(SWT.MouseHover, _tableListener);
    _parent = null;
    _provider = null;
  }
  
  //private
  //
  private void setupTooltip() {
    //tooltip listener
    final Listener labelListener = new Listener() {
      public void handleEvent(Event event) {
        Label label = (Label) event.widget;
        Shell shell = label.getShell();
        switch (event.type) {
        case SWT.MouseDown:
          Event e = new Event();
          // The item was stored under "_TABLEITEM" when the tip was built; the cast of _parent
          // assumes it is the Tree or Table that produced that item.
          if(label.getData("_TABLEITEM") instanceof TreeItem) {
            e.item = (TreeItem) label.getData("_TABLEITEM");
          
            ((Tree) _parent).setSelection(new TreeItem[] {(TreeItem) e.item});
            ((Tree) _parent).notifyListeners(SWT.Selection, e);
          }
          else if(label.getData("_TABLEITEM") instanceof TableItem ){
            e.item = (TableItem) label.getData("_TABLEITEM");
            
            ((Table) _parent).setSelection(new TableItem[] {(TableItem) e.item});
            ((Table) _parent).notifyListeners(SWT.Selection, e);
         
          }
          // The tip closes after any click, whether or not an item was selected.
          shell.dispose();
          break;
        case SWT.MouseExit:
          shell.dispose();
          break;
        }
      }
    };
    
    _tableListener = new Listener() {
      // tip and label carry state between events, so this listener has at most one tip open at a
      // time.
      Shell tip = null;
      Label label = null;
      public void handleEvent(Event event) {
        Widget item = null;
        int columnIndex = -1;
        switch (event.type) {
        case SWT.KeyDown:
        case SWT.MouseMove:
        case SWT.Dispose:
          // Any key press or mouse move closes an open tip, so the tip lasts only until the
          // pointer moves over the composite.
          if (tip == null)
            break;
          tip.dispose();
          tip = null;
          label = null;
          break;
        case SWT.MouseHover:
          // Event coordinates are relative to _parent and serve both for the hit test and for
          // placing the tip.
          Point pt = new Point(event.x, event.y);
          //find the table/tree item under the mouse pointer
          if(_parent instanceof Tree)
            item = ((Tree)_parent).getItem(pt);
          else if(_parent instanceof Table)
            item = ((Table)_parent).getItem(pt);
          if (item != null) {
            // handle multiple columns
            columnIndex = -1;
            if(NUMBER_COLS > 0) {
              // The first column whose cell bounds contain the pointer wins; e.g. with NUMBER_COLS
              // 3 and the pointer in the second cell, columnIndex becomes 1.
              for (int i = 0; i < NUMBER_COLS; i++) {
                if(item instanceof TreeItem) {
                  if (((TreeItem)item).getBounds(i).contains(event.x, event.y)) {
                    columnIndex = i;
                    break;
                  }
                }
                else if(item instanceof TableItem) {
                  if (((TableItem)item).getBounds(i).contains(event.x, event.y)) {
                    columnIndex = i;
                    break;
                  }
                }
              }
              // The pointer is on the row but outside every tested cell, so no tip is shown.
              if (columnIndex == -1)
                return;
            }
            else 
              columnIndex = 0;
            
            //get rid of the old tip
            if (tip != null && !tip.isDisposed())
              tip.dispose();
            //get the tooltip from the provider using the item provided and
            //computed column index
            String toolTip = _provider.findTooltip(item, columnIndex);
            //if we got no tooltip, get the default from the widget
            if( toolTip == null) { 
              if (item instanceof TreeItem)
                toolTip = ((TreeItem) item).getText(columnIndex);
              else if (item instanceof TableItem)
                toolTip = ((TableItem) item).getText(columnIndex);
            }
            
            //process tooltip text
            String hotTip = StringUtils.escapeStringForSwtTooltip(toolTip);
            // A tip whose escaped text is null or blank is skipped, and no shell is created.
            if (hotTip == null || hotTip.trim().equals(""))
              break;
            // An on-top tool shell owned by the parent's shell, filled by a single label in the
            // system info colours.
            tip = new Shell(_parent.getShell(), SWT.ON_TOP | SWT.TOOL);
            tip.setLayout(new FillLayout());
            label = new Label(tip, SWT.NONE);
            label.setForeground(_parent.getShell().getDisplay()
                .getSystemColor(SWT.COLOR_INFO_FOREGROUND));
            label.setBackground(_parent.getShell().getDisplay()
                .getSystemColor(SWT.COLOR_INFO_BACKGROUND));
            // The item is kept on the label so that the click handler can select it later.
            label.setData("_TABLEITEM", item);
            label.setText(hotTip);
            label.addListener(SWT.MouseExit, labelListener);
            label.addListener(SWT.MouseDown, labelListener);
            
            Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // The preferred size and the hover point are handed to CoordinateLocator, which
            // returns the tip's location relative to _parent.
            Point location = CoordinateLocator.getInstance().fitToDisplay(size, pt, _parent);
            tip.setBounds(location.x, location.y, size.x, size.y);
            tip.setVisible(true);
          }
        // MouseHover falls through to here, which only breaks.
        default:
          break;
        }
      }
    };
    // The same listener handles all four event types; dispose removes exactly these four
    // registrations.
    _parent.addListener(SWT.Dispose, _tableListener);
    _parent.addListener(SWT.KeyDown, _tableListener);
    _parent.addListener(SWT.MouseMove, _tableListener);
    _parent.addListener(SWT.MouseHover, _tableListener);
  }
  
  //members
  //
  private Composite _parent;
  private int NUMBER_COLS;
  private Listener _tableListener;
  private TooltipProvider _provider;
}
