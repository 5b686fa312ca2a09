package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * The tree of field elements a FieldViewer shows for the selected transactions: flat, full or
 * abbreviated hierarchy. It is built in the background, then given to the viewer as its input.
 */
public interface FieldStructure {

    public FieldElement[] getRoots();

    public HTTPTestCase getTestcase();

    public FieldViewerCustomizeData getCustomizations();

    public FieldViewerContext getContext();

    /**
     * @return the units of work build reports to its monitor
     */
    public int estimateWorkSize();

    public void build(IProgressMonitor monitor);

    /**
     * @return the selection the structure was built from
     */
    public IStructuredSelection getFields();

    /**
     * @return the element showing the field, or null when the structure has none
     */
    public FieldElement findElement(FieldFacade field);

    /**
     * Applies the changes made to fields to their elements and refreshes them in the viewer.
     */
    public void updateElements(Collection<FieldChange> changes, TreeViewer viewer);
}
