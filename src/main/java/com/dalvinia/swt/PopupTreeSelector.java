/*
 * Popup that shows a single-select tree with check boxes and closes when the user picks an item. A
 * plain click or Enter records the selected item's data and the data of every checked item, then
 * hides the shell, which ends the event loop in PopupShell.open. Escape clears the selected data
 * and hides it. Expanding, collapsing and toggling a check box also fire selection and mouse
 * events, so their times are remembered and events arriving within 100 ms of them are ignored.
 * Callers fill the tree through getTree and read the results after open returns.
 */
package com.dalvinia.swt;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The tree is created, but void of content.  Children should use
 * getTree() to fill the contents.
 */
public class PopupTreeSelector extends PopupShell {
  public PopupTreeSelector(Shell parent) {
    super(parent);
  }

  protected Control createChild(final Shell shell) {
    _tree = new Tree(shell, SWT.SINGLE | SWT.CHECK);

    /*
     * This will make sure that the tree will change to the newly set size
     * of the shell.
     */
    shell.addControlListener(new ControlListener() {
      public void controlMoved(ControlEvent e) {
      }

      // Keeps the tree filling the shell when open sets its bounds.
      public void controlResized(ControlEvent e) {
        Rectangle area = shell.getClientArea();
        _tree.setSize(area.width, area.height);
      }
    });

    _tree.addTreeListener(new TreeListener() {
      public void treeCollapsed(TreeEvent e) {
        _last_tree_event = e.time;
      }

      public void treeExpanded(TreeEvent e) {
        _last_tree_event = e.time;
      }
    });

    _tree.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      public void widgetSelected(SelectionEvent event) {
        if (isInTreeEvent(event)) {
          return;
        }
        // A key press marks the next selection as coming from the keyboard, so arrow navigation
        // does not close the popup; only the first selection after the key is skipped.
        if (_key_selection) {
          _key_selection = false;
          return;
        }
        // A nonzero detail, such as SWT.CHECK when a box is toggled, is not a pick; its time is
        // stored so the matching mouse up does not close the popup.
        if (event.detail == SWT.NONE) {
          recordSelections();
          shell.setVisible(false);
        } else {
          _last_tree_event = event.time;
        }
      }
    });

    _tree.addMouseListener(new MouseListener() {
      public void mouseDoubleClick(MouseEvent e) {
      }

      public void mouseDown(MouseEvent e) {
        _down_time = e.time;
      }

      public void mouseUp(MouseEvent e) {
        int down_time = _down_time;
        _down_time = 0;
        if (isInTreeEvent(e)) {
          return;
        }
        // Closes only on a quick click, with the up within 100 ms of the down. Example: a down at
        // 5000 and an up at 5060 give 60 < 100, so it closes; an up at 5150 does not.
        if (coalesceEvent(down_time, e)) {
          recordSelections();
          shell.setVisible(false);
        }
      }

      private int _down_time = 0;
    });

    _tree.addKeyListener(new KeyListener() {
      public void keyReleased(KeyEvent e) {
      }

      public void keyPressed(KeyEvent e) {
        _key_selection = true;
        if (e.character == SWT.CR) {
          recordSelections();
          shell.setVisible(false);
        } else if (e.character == SWT.ESC) {
          // Escape leaves _checked_items as recorded by any earlier close.
          _selected_data = null;
          shell.setVisible(false);
        }
      }
    });

    return _tree;
  }

  boolean isInTreeEvent(TypedEvent event) {
    return coalesceEvent(_last_tree_event, event);
  }

  /**
   * A coalesce_time of zero means nothing has been recorded, so it never coalesces.
   */
  static boolean coalesceEvent(int coalesce_time, TypedEvent event) {
    return (coalesce_time != 0 &&
      (event.time - coalesce_time) < EVENT_SEPERATION_TIME_MS);
  }

  private void recordSelections() {
    TreeItem[] selected = _tree.getSelection();
    if (selected == null || selected.length == 0) {
      _selected_data = null;
    } else {
      _selected_data = selected[0].getData();
    }
    _checked_items = new ArrayList<Object>();
    recordCheckedItemData(_tree.getItems(), _checked_items);
  }

  private void recordCheckedItemData(TreeItem[] stack,
                                     ArrayList<Object> checked_data) {
    if (stack == null) {
      return;
    }
    for (TreeItem item : stack) {
      recordCheckedItemData(item, checked_data);
    }
  }

  private void recordCheckedItemData(TreeItem item, ArrayList<Object> checked_data) {
    if (item == null) {
      return;
    } else if (item.getChecked()) {
      _checked_items.add(item.getData());
    }
    recordCheckedItemData(item.getItems(), checked_data);
  }

  public Object getSelectedData() {
    return _selected_data;
  }

  public ArrayList<Object> getCheckedItemData() {
    return _checked_items;
  }

  public void setRootItem(TreeItem item) {
    _tree.setTopItem(item);
  }

  /**
   * Clears the stored result, so getSelectedData returns null until a selection is recorded again.
   */
  public void select(TreeItem item) {
    _selected_data = null;
    _tree.setSelection(new TreeItem[]{item});
  }

  public Tree getTree() {
    return _tree;
  }

  /**
   * Sizes the popup to the visible rows: every root item plus the children of expanded items,
   * times the first root's row height, plus 10. Width is the widest visible item plus 100.
   * Example: 3 roots, one of them expanded with 2 children, and rows 20 high give a height of 5 *
   * 20 + 10 = 110.
   */
  protected Point getChildSize(Rectangle _area) {
    int height = 0;
    int width = 0;

    for (TreeItem item : _tree.getItems()) {
      height += getExpandedItemCount(item);
      int item_size = getMaxItemWidth(item);
      if (item_size > width) {
        width = item_size;
      }
    }
    return new Point(width + 100,
                     height * _tree.getItems()[0].getBounds().height + 10);
  }

  private int getExpandedItemCount(TreeItem item) {
    int sum = 0;

    if (item == null) {
      return sum;
    }
    ++sum;
    if (item.getExpanded()) {
      for (TreeItem it : item.getItems()) {
        sum += getExpandedItemCount(it);
      }
    }
    return sum;
  }

  private int getMaxItemWidth(TreeItem item) {
    if (item == null) {
      return 0;
    }
    int width = item.getBounds().width;
    if (item.getExpanded()) {
      for (TreeItem it : item.getItems()) {
        int k = getMaxItemWidth(it);
        if (k > width) {
          width = k;
        }
      }
    }
    return width;
  }


  //=====================================================================
  //
  // private members
  //

  private Object _selected_data = null;
  private boolean _key_selection = false;
  int _last_tree_event = 0;
  private ArrayList<Object> _checked_items;

  // The amount of time, in milliseconds, within which two events must occur
  // in order to be coalesced.
  private static final int EVENT_SEPERATION_TIME_MS = 100;

  private Tree _tree;
}
