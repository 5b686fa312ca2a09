/*
 * Supplies the JFace tree with field content: the viewer input is a FieldStructure whose roots are
 * the top-level items, and each FieldElement gives its own children and parent. Any other object
 * is logged and treated as having no content, and because the provider holds no state, dispose and
 * inputChanged do nothing.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.Debug;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class FieldContentProvider implements ITreeContentProvider {

    /**
     * Only a FieldStructure input yields items; any other input is logged and gives an empty
     * array.
     */
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof FieldStructure) {
            return ((FieldStructure)inputElement).getRoots();
        }
        else {
            Debug.log.out("FieldContentProvider.getElements() - Unexpected input of type "
                    + inputElement.getClass().getSimpleName());
            return new Object[] { };
        }
    }

    /**
     * A structure can also be asked for children, and it answers with its roots, as getElements
     * does.
     */
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof FieldStructure) {
            return ((FieldStructure)parentElement).getRoots();
        }
        else if (parentElement instanceof FieldElement) {
            return ((FieldElement)parentElement).getChildren();
        }
        else {
            Debug.log.out("FieldContentProvider.getChildren() - Unexpected parent of type "
                    + parentElement.getClass().getSimpleName());
            return new Object[] { };
        }
    }

    /**
     * Root elements are created with a null parent, so this returns null for them.
     */
    public Object getParent(Object element) {
        if (element instanceof FieldElement) {
            return ((FieldElement)element).getParent();
        }
        else {
            Debug.log.out("FieldContentProvider.getParent() - Unexpected element of type "
                    + element.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * A FieldStructure passed here is not a FieldElement, so it is logged and reported as having
     * no children.
     */
    public boolean hasChildren(Object element) {
        if (element instanceof FieldElement) {
            return ((FieldElement)element).hasChildren();
        }
        else {
            Debug.log.out("FieldContentProvider.hasChildren() - Unexpected element of type "
                    + element.getClass().getSimpleName());
            return false;
        }
    }

    public void dispose() { }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
}
