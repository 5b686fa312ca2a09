/*
 * Builds a fixed set of roots for one HTTP message. For a request, the path and query parts of its
 * URL come first, each only when it has children, and the message's header set always follows.
 * Each subtree is built with the inherited addChildren, and updates keep the full-hierarchy
 * behaviour.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class HeadersFieldStructure extends FullHierarchyFieldStructure {
   
   public HeadersFieldStructure(IStructuredSelection selection, HTTPTestCase http_tc, FieldViewerCustomizeData customize_data,
         FieldViewerContext context) {
      super(selection, http_tc, customize_data, context);
   }
   
   @Override
   public void build(IProgressMonitor progress) {
      // Only the first selected item is used: the selection must be non-empty and that item must
      // be an HTTP message facade, or the iterator or the cast fails.
      HttpMessageFieldFacade message = (HttpMessageFieldFacade)_selection.iterator().next();
      
      ArrayList<FieldElement> roots = new ArrayList<FieldElement>();
      
      if (message instanceof HttpRequestFieldFacade) {
         HttpRequestFieldFacade req = (HttpRequestFieldFacade)message;
         
         // add path part of the request
         FieldFacade field = (FieldFacade)((ComponentFieldFacade)req.getUrl().getComponents().get("PATHQUERY")).getComponents().get("PATH");
         // An empty path or query part gets no root, so a request without query parameters shows
         // only its path and headers.
         if (field != null && field.getChildren().size() > 0) {
            // please note that we pass null as a tree parent
            FieldElement element = new FieldElement(this, null, field);
            // This call resolves to the private overload taking an element, not the inherited one
            // that builds the element from a facade.
            addField(roots, element);
         }
         
         // add query part of the request
         field = (FieldFacade)((ComponentFieldFacade)req.getUrl().getComponents().get("PATHQUERY")).getComponents().get("QUERY");
         if (field != null && field.getChildren().size() > 0) {
            FieldElement element = new FieldElement(this, null, field);
            addField(roots, element);
         }
      }
      
      // add headers
      FieldElement element = new FieldElement(this, null, message.getHeaderSet());
      addField(roots, element);
      
      _roots = roots.toArray(new FieldElement[roots.size()]);
      
      // The whole build is reported done at once, and there is no cancellation check.
      progress.done();
   }
   
   private void addField(ArrayList<FieldElement> roots, FieldElement element) {
      roots.add(element);
      addChildren(element);
   }
}
