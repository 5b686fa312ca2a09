/*
 * Holds the settings for one viewer column and builds a JFace table or tree column from them.
 * Callers fill the public fields or use the setters, then call createColumn, and the layout data
 * must be set first or creation fails. The layout data goes to a column layout on the viewer's
 * parent if one is installed; otherwise it goes to the table's own TableLayout, or straight onto
 * the tree column's width. When a Sorter is set, each header click asks it to install a comparator
 * on the viewer and stores the direction it returns as the column's sort direction.
 */
package com.dalvinia.swt;

import com.aldelix.util.NotComparator;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ColumnConfig {
  /**
   * The default Sorter orders elements by the text their label provider shows, using a Collator
   * for the default locale.
   */
  public void setSortByLabel() {
    _sorter = new Sorter();
  }

  public void setElementSorter(Comparator<?> comparator) {
    // The other direction gets the comparator returned by NotComparator.not for the same
    // comparator.
    setElementSorter(comparator, NotComparator.not(comparator));
  }

  public void setElementSorter(Comparator<?> comparator, Comparator<?> reverse_comparator) {
    _sorter = new Sorter(comparator, reverse_comparator);
  }

  public void setWidth(int width) {
    _layout_data = new ColumnPixelData(width);
  }

  public TableViewerColumn createColumn(final TableViewer viewer) {
    // Thrown when neither setWidth nor the _layout_data field has been set.
    if (_layout_data == null) throw new IllegalArgumentException("size must be >= 0");
    TableViewerColumn r = new TableViewerColumn(viewer, _style);
    r.setLabelProvider(_label_provider);

    final TableColumn column = r.getColumn();
    final Table table = viewer.getTable();
    if (_heading != null) {
      column.setText(_heading);
      table.setHeaderVisible(true);
    }

    // A TableColumnLayout sits on the composite that holds the table, so the parent's layout is
    // checked before the table's own.
    Layout layout = table.getParent().getLayout();
    if (layout instanceof TableColumnLayout) {
      ((TableColumnLayout)layout).setColumnData(column, _layout_data);
    } else {
      layout = table.getLayout();
      // A table with no layout gets a new TableLayout; if it already has a layout of some other
      // type, the column's layout data is not applied.
      if (layout == null) {
        layout = new TableLayout();
        table.setLayout(layout);
      }
      if (layout instanceof TableLayout) {
        ((TableLayout)layout).addColumnData(_layout_data);
      }
    }

    if (_sorter != null) {
      column.addSelectionListener(new SelectionAdapter() {
       @Override
       public void widgetSelected(SelectionEvent e) {
           TableColumn column = (TableColumn)e.widget;
           Table table = column.getParent();
           int direction = SWT.NONE;
           // Clicking the column that is already sorted passes on its current direction. Clicking
           // another column makes it the sort column and leaves direction at SWT.NONE, so that
           // column starts descending.
           if (table.getSortColumn() == column) {
           	direction = table.getSortDirection();
            } else {
                table.setSortColumn(column);
            }
           table.setSortDirection(_sorter.sort(viewer, direction));
       }
      });
    }
    return r;
  }

  public TreeViewerColumn createColumn(final TreeViewer viewer) {
    if (_layout_data == null) throw new IllegalArgumentException("size must be >= 0");
    TreeViewerColumn r = new TreeViewerColumn(viewer, _style);
    r.setLabelProvider(_label_provider);

    final TreeColumn column = r.getColumn();
    final Tree tree = viewer.getTree();
    if (_heading != null) {
      column.setText(_heading);
      tree.setHeaderVisible(true);
    }

    Layout layout = tree.getParent().getLayout();
    if (layout instanceof TreeColumnLayout) {
      ((TreeColumnLayout)layout).setColumnData(column, _layout_data);
    } else {
      // Without a TreeColumnLayout the width is set once. Pixel data gives its width, weight data
      // gives only its minimum width, and any other layout data leaves the width unset.
      if (_layout_data instanceof ColumnPixelData) {
        column.setWidth(((ColumnPixelData)_layout_data).width);
      } else if (_layout_data instanceof ColumnWeightData) {
        column.setWidth(((ColumnWeightData)_layout_data).minimumWidth);
      }
      column.setResizable(_layout_data.resizable);
    } if (_sorter != null)

    {
      // Same toggle as the table listener, using the tree's sort column and direction.
      column.addSelectionListener(new SelectionAdapter() {
       @Override
       public void widgetSelected(SelectionEvent e) {
           TreeColumn column = (TreeColumn)e.widget;
           Tree tree = column.getParent();
           int direction = SWT.NONE;
           if (tree.getSortColumn() == column) {
           	direction = tree.getSortDirection();
            } else {
                tree.setSortColumn(column);
            }
           tree.setSortDirection(_sorter.sort(viewer, direction));
       }
      });
    }
    return r;
  }

  /**
   * Style bits passed to each created column.
   */
  public int _style = SWT.NONE;

  public ColumnLayoutData _layout_data;

  public CellLabelProvider _label_provider = null;

  /**
   * When null, createColumn adds no click listener and the column never sorts.
   */
  public Sorter _sorter;

  /**
   * When null, the column text is left empty and header visibility is left as it is.
   */
  public String _heading = null;

  public static class Sorter {
    public Sorter() {
        Collator c = Collator.getInstance();
        _descending = new ViewerComparator(c);
        _ascending = new ViewerComparator(NotComparator.not(c));
    }

    public Sorter(ViewerComparator descending, ViewerComparator ascending) {
      _descending = descending;
      _ascending = ascending;
    }

    public Sorter(Comparator<?> comparator) {
      this(comparator, NotComparator.not(comparator));
    }

    public Sorter(Comparator<?> descending, Comparator<?> ascending) {
      this(new ElementViewerComparator(descending), new ElementViewerComparator(ascending));
    }

    /**
     * NONE or UP yields DOWN with _descending, and DOWN yields UP with _ascending, so clicks on a
     * fresh column go DOWN, UP, DOWN. The returned value becomes the header's sort indicator.
     */
    protected int sort(ColumnViewer viewer, int direction) {
      int newDirection = SWT.DOWN;
      ViewerComparator comparator = _descending;
      // if the current column already sorted descending, select reverse sort
      if (direction == SWT.DOWN) {
          newDirection = SWT.UP;
          comparator = _ascending;
      }

      viewer.setComparator(comparator);
      return newDirection;
    }

    private final ViewerComparator _descending;
    private final ViewerComparator _ascending;
  }

  /**
   * Compares the elements themselves with the given comparator instead of the label text the base
   * class compares.
   */
  static class ElementViewerComparator extends ViewerComparator {
    public ElementViewerComparator(Comparator<?> comparator) {
        super ((Comparator<Object>)comparator);
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
      return ((Comparator<Object>) getComparator()).compare(e1, e2);
    }

    @Override
    public void sort(final Viewer viewer, Object[] elements) {
      // Sorts the array in place with the element comparator; Arrays.sort on objects is stable, so
      // equal elements keep their relative order.
      Arrays.sort(elements, (Comparator<Object>) getComparator());
    }
  }
}
