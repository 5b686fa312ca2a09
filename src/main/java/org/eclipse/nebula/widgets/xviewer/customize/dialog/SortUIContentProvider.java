package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * ContentProvider interface for sort data.
 */
class SortUIContentProvider implements ITreeContentProvider {

   /**
    * Supplied by inputChanged. getElements assumes an input has been set.
    */
   private List<SortData> input;

   /**
    * Only the visible sort data in the list is displayed, while the invisible data in list is ignored
    *
    * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
    */
   @Override
   public Object[] getElements(Object inputElement) {
      // Hidden entries stay in the backing list so they can be found and shown again. Only the
      // returned array is filtered.
      List<SortData> ret = new ArrayList<SortData>();
      for (SortData sd : input) {
         if (sd.isVisible()) {
            ret.add(sd);
         }
      }
      return ret.toArray();
   }

   /**
    * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
    */
   @Override
   public Object[] getChildren(Object element) {
      // The sort data is a flat list, so no entry has children.
      return new Object[] {};
   }

   /**
    * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
    */
   @Override
   public Object getParent(Object element) {
      return null;
   }

   /**
    * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
    */
   @Override
   public boolean hasChildren(Object element) {
      return false;
   }

   /**
    * @see org.eclipse.jface.viewers.IContentProvider#dispose()
    */
   @Override
   public void dispose() {
      // Do nothing
   }

   /**
    * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
    */
   @Override
   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // The viewer input is expected to be a List of SortData. Any other type fails later in
      // getElements.
      this.input = (List<SortData>) newInput;
   }
}
