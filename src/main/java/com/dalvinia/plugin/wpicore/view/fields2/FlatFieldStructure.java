/*
 * Builds a flat tree structure in which every selected field is expanded into one list of root
 * elements, none with a parent link. The list holds name/value pairs and fields without children.
 * build walks the selection and fills _roots through the recursive addFields overloads.
 * updateElements later uses the same addFields to rebuild only the parts hit by a batch of field
 * changes, then removes, updates and adds elements on the viewer in that order.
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
 * 
 * Field tree viewer structure that shows fields without hierarchy.
 * 
 */
public class FlatFieldStructure extends EmptyStructure {
   
   public FlatFieldStructure(IStructuredSelection selection, HTTPTestCase tpTestCase, FieldViewerCustomizeData customize_data, FieldViewerContext context) {
      super(selection, tpTestCase, customize_data, context);
   }
   
   @Override
   public void build(IProgressMonitor progress) {
      // Results from every selected item go into one list, so the roots keep selection order, with
      // depth-first order inside each item.
      ArrayList<FieldElement> flat = new ArrayList<FieldElement>();
      
      for (Iterator<?> iterator = _selection.iterator(); iterator.hasNext();) {
         // On cancel the method returns before _roots is assigned, so the structure keeps whatever
         // roots it held before.
         if (progress.isCanceled())
            return;
         
         Object rootElement = iterator.next();
         
         // An item that is neither a field facade nor a field element is skipped but still counts
         // one unit of progress.
         if (rootElement instanceof FieldFacade)
            flat.addAll(addFields(((FieldFacade)rootElement)));
         else if (rootElement instanceof FieldElement)
            flat.addAll(addFields(((FieldElement)rootElement).getField()));
         
         progress.worked(1);
      }
      
      _roots = flat.toArray(new FieldElement[flat.size()]);
   }
   
   private List<FieldElement> addFields(FieldFacade field) {
      List<FieldElement> acc = new ArrayList<FieldElement>();
      // Every element is created with a null tree parent, which is what keeps the structure flat.
      FieldElement element = new FieldElement(this, null, field);
      
      // A name/value pair is listed itself, followed by the flattened children of its name and
      // then those of its natural children; a pair whose name has one leaf child yields two
      // elements, the pair first.
      if (field instanceof NameValueFieldFacade) {
         acc.add(element);
         NameValueFieldFacade nvpField = (NameValueFieldFacade)field;
         Collection<? extends FieldFacade> children = nvpField.getName().getChildren();
         
         if (children != null && children.size() > 0) {
            acc.addAll(addFields((children)));
         }

         children = nvpField.getNaturalChildren();
         if (children != null && children.size() > 0)
            acc.addAll(addFields((children)));
         
         // The pair receives the whole accumulated list, which begins with the pair itself;
         // updateElements removes this list when the pair changes structurally.
         element.addNonStructuralChildren(acc);
      }
      else {
         // Any other field is replaced by its flattened descendants and appears itself only when
         // it has no children, so a container with two leaf children yields just the two leaves.
         Collection<? extends FieldFacade> children = field.getChildren();
         
         if (children != null && children.size() != 0) {
            for (FieldFacade child : children) {
               acc.addAll(addFields((child)));
            }
         }
         else {
            acc.add(element);
         }
      }
      
      return acc;
   }
   
   private List<FieldElement> addFields(Collection<? extends FieldFacade> children) {
      List<FieldElement> flat = new ArrayList<FieldElement>();
      
      for (FieldFacade child : children) {
         flat.addAll(addFields(child));
      }
      
      return flat;
   }
   
   @Override
   public void updateElements(Collection<FieldChange> changes, TreeViewer viewer) {
      
      List<FieldElement> element_to_add = new ArrayList<FieldElement>();
      List<FieldElement> element_to_remove = new ArrayList<FieldElement>();
      List<FieldElement> element_to_update = new ArrayList<FieldElement>();
      
      for (FieldChange change : changes) {
         FieldFacade field = change.getField();
         
         // A change on a direct child of a name/value pair is handled as a change of the pair,
         // because the pair's element is the one held in the list.
         FieldFacade parent = field.getParent();
         if (parent instanceof NameValueFieldFacade)
            field = parent;
         
         FieldElement element_to_invalidate = findElement(field);
         if (element_to_invalidate == null)
            continue;
         
         if (change.isStructural()) {
            // An element already removed in this batch has already been rebuilt.
            if (element_to_remove.contains(element_to_invalidate))
               continue;
            // For a pair, the list of flattened elements recorded on it is removed, and the
            // replacement is rebuilt from the current model.
            if (field instanceof NameValueFieldFacade)
               element_to_remove.addAll(element_to_invalidate.getNonStructuralChildren());
            else
               element_to_remove.add(element_to_invalidate);
            element_to_add.addAll(addFields(field));
         }
         
         // Non-structural changes only clear and relabel the existing element; structural ones
         // also reach this step.
         element_to_invalidate.clear();
         element_to_update.add(element_to_invalidate);
      }
      
      // Stale elements are removed from the viewer before the rebuilt ones are added under this
      // structure.
      viewer.remove(this, element_to_remove.toArray());
      viewer.update(element_to_update.toArray(), null);
      viewer.add(this, element_to_add.toArray());
   }
}
