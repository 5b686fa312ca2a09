/*
 * Builds a tree structure that mirrors the field hierarchy. Each selected field becomes a root
 * element, and addChildren recursively attaches a child element for every child field.
 * updateElements reuses addChildren to rebuild the subtree of each changed field. It then tells
 * the viewer to refresh structurally changed elements and only relabel the others.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Full fields hierarchy tree structure.
 * 
 */
public class FullHierarchyFieldStructure extends EmptyStructure {
   
   public FullHierarchyFieldStructure(IStructuredSelection selection, HTTPTestCase http_tc, FieldViewerCustomizeData customize_data, FieldViewerContext context) {
      super(selection, http_tc, customize_data, context);
   }
   
   @Override
   public void build(IProgressMonitor progress) {
      ArrayList<FieldElement> roots = new ArrayList<FieldElement>();
      FieldFacade root_facade;
      
      // Each selected item yields at most one root, in selection order; an item that is neither a
      // field facade nor a field element adds nothing but still counts one unit of progress.
      for (Iterator<?> iterator = _selection.iterator(); iterator.hasNext();) {
         // Cancelling returns before _roots is assigned, leaving the previous roots in place.
         if (progress.isCanceled())
            return;
         
         Object rootElement = iterator.next();
         
         root_facade = null;
         if (rootElement instanceof FieldFacade)
            root_facade = (FieldFacade)rootElement;
         else if (rootElement instanceof FieldElement)
            root_facade = ((FieldElement)rootElement).getField();
         
         if (root_facade != null)
            addField(roots, root_facade);
         
         progress.worked(1);
      }
      
      _roots = roots.toArray(new FieldElement[roots.size()]);
   }
   
   /**
    * Create new root field element and add it with all children to array list
    * 
    * @param roots list to add field with it's children to
    * @param parent full field facade
    */
   protected void addField(ArrayList<FieldElement> roots, FieldFacade parent) {
      // please note that we pass null instead of parent element to the constructor
      FieldElement element = new FieldElement(this, null, parent);
      
      addChildren(element);
      
      roots.add(element);
   }
   
   /**
    * Recursively adds fields to the given element.
    * 
    * @param root current root for children fields to process
    */
   protected void addChildren(FieldElement root) {
      FieldFacade field = root.getField();
      Collection<? extends FieldFacade> children;
      
      // For a name/value pair, the context setting decides whether all its children or only its
      // natural children appear in the tree.
      if (field instanceof NameValueFieldFacade) {
         if (getContext().isShowNvpChildrenInTree())
            children = field.getChildren();
         else
            children = ((NameValueFieldFacade)field).getNaturalChildren();
      }
      else {
         children = field.getChildren();
      }
      
      if (children != null) {
         for (FieldFacade child : children) {
            // Unlike roots, child elements record their parent element, and each child's subtree
            // is complete before the child is attached.
            FieldElement child_element = new FieldElement(this, root, child);
            
            addChildren(child_element);
            root.addChild(child_element);
         }
      }
   }
   
   @Override
   public void updateElements(Collection<FieldChange> changes, TreeViewer tree_viewer) {
      List<FieldElement> refresh_element = new ArrayList<FieldElement>();
      
      List<FieldElement> update_elements = new ArrayList<FieldElement>();
      
      for (FieldChange change : changes) {
         FieldFacade field = change.getField();
         
         FieldFacade parent = field.getParent();
         // A change on a direct child of a name/value pair is applied to the pair, whose subtree
         // is then rebuilt as a whole.
         if (parent instanceof NameValueFieldFacade)
            field = parent;
         
         FieldElement element_to_invalidate = findElement(field);
         if (element_to_invalidate == null)
            continue;
         
         // The subtree is cleared and rebuilt from the model for every change, structural or not;
         // only the viewer call chosen below differs.
         element_to_invalidate.clear();
         addChildren(element_to_invalidate);
         
         if (change.isStructural()) {
            refresh_element.add(element_to_invalidate);
         }
         else {
            update_elements.add(element_to_invalidate);
         }
      }
      
      // A structural refresh with label updates also covers what a plain update does, so the
      // element's entry in the update list is dropped before refreshing.
      for (FieldElement element : refresh_element) {
         update_elements.remove(element);
         tree_viewer.refresh(element, true);
      }
      
      tree_viewer.update(update_elements.toArray(), null);
   }
}
