/*
 * Feeds the section's viewer from the FilterData list passed to setInput and presents it as a tree
 * with no nesting.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

// Flat list of filter rows; only rows of visible columns are shown
class ColumnFilterUIContentProvider implements ITreeContentProvider {

   /**
    * Captured in inputChanged and read by getElements, so the viewer must have an input before it
    * asks for elements.
    */
   private List<FilterData> input;

   @Override
   public void dispose() {
   }

   @Override
   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      this.input = (List<FilterData>) newInput;
   }

   @Override
   public Object[] getElements(Object element) {
      // Filtering is redone on each call, so visibility changes appear once the viewer re-reads
      // its elements, for example after setInput.
      List<FilterData> visibleFilterData = new ArrayList<FilterData>();
      for (FilterData fd : input) {
         if (fd.isVisible()) visibleFilterData.add(fd);
      }
      return visibleFilterData.toArray();
   }

   @Override
   public Object[] getChildren(Object parentElement) {
      return new Object[0];
   }

   @Override
   public Object getParent(Object element) {
      return null;
   }

   @Override
   public boolean hasChildren(Object element) {
      return false;
   }

}
