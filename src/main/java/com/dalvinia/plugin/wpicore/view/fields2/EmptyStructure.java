/*
 * A FieldStructure with no content: the public constructor gives an empty selection and zero
 * roots, so the viewer shows an empty tree. The protected constructor lets subclasses keep the
 * selection, test case, customizations and context but leaves the roots unset. getRoots and
 * findElement read the roots, so a subclass has to assign them first.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class EmptyStructure implements FieldStructure {

    public EmptyStructure() {
        _testcase = null;
        _selection = new StructuredSelection();
        _roots = new FieldElement[0];
    }
    protected EmptyStructure(IStructuredSelection sel, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context) {
        _selection = sel;
        _testcase = testcase;
        _customizations = customizations;
        _context = context;
    }

    public FieldElement[] getRoots() {
        return _roots;
    }
    public HTTPTestCase getTestcase() {
        return _testcase;
    }
    public FieldViewerCustomizeData getCustomizations() {
        return _customizations;
    }
    public FieldViewerContext getContext() {
        return _context;
    }

    /**
     * The work estimate is the number of selected items, which is zero for the public constructor.
     */
    public int estimateWorkSize() {
        return _selection.size();
    }

    /**
     * There is nothing to build, so the monitor is only marked done; the monitor must not be null.
     */
    public void build(IProgressMonitor monitor) {
        monitor.done();
    }

    public IStructuredSelection getFields() {
        return _selection;
    }

    /**
     * Checks each root and then that root's direct children through FieldElement.findElement, so a
     * match is found only at the first two levels.
     */
    public FieldElement findElement(FieldFacade field) {
        // search all roots and children for field, return element, or null
        for (FieldElement root : _roots) {
            if (root.getField().equals(field)) {return root;}
            FieldElement child = root.findElement(field);
            if (child != null) {return child;}
        }
        return null;
    }
    /**
     * Changes are ignored here because this structure has no elements to update.
     */
    public void updateElements(Collection<FieldChange> changes, TreeViewer viewer) {
    }

    protected FieldViewerCustomizeData _customizations = null;
    protected FieldViewerContext _context = null;
    protected IStructuredSelection _selection;
    protected HTTPTestCase _testcase;
    protected FieldElement[] _roots;
}
