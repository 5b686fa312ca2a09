/*
 * Builds a shortened field tree in which only fields whose type is among the customized field
 * types become roots, skipping the levels between them. It overrides the inherited addField hook:
 * a matching field becomes a root together with its children, and a non-matching field is searched
 * recursively instead. A MessageBody field that yields no matching descendants becomes a root
 * itself.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;

public class AbbreviatedHierarchyFieldStructure extends FullHierarchyFieldStructure {

    private FieldType[] _types;

    public AbbreviatedHierarchyFieldStructure(IStructuredSelection sel, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context) {
        super(sel, testcase, customizations, context);
        // The field types are read from the customizations kept by the superclass constructor, so
        // they are fixed for the life of this structure.
        _types = _customizations.getFieldData().getTypes();
    }

    @Override
    protected void addField(ArrayList<FieldElement> roots, FieldFacade test_field) {
        if (isFieldType(test_field, _types)) {
            createChild(roots, test_field);
        } else {
            // Records the root count before descending, so the check below can tell whether any
            // descendant was added as a root.
            int size = roots.size();
            Collection<? extends FieldFacade> children = test_field.getChildren();
            if (children != null) {
                for (FieldFacade field : children) {
                    addField(roots, field);
                }
            }
            // Example: a MessageBody whose subtree holds none of the chosen types leaves the count
            // unchanged, so the body itself is added as a root and does not vanish from the view.
            if (roots.size() == size) {
                if (test_field.isType(FieldType.MessageBody)) {
                    createChild(roots, test_field);
                }
            }
        }
    }

    /**
     * Roots get a null parent, and their children are filled in by the inherited addChildren
     * before the root joins the list.
     */
    private void createChild(ArrayList<FieldElement> roots, FieldFacade test_field) {
        FieldElement root = new FieldElement(this, null, test_field);
        addChildren(root);
        roots.add(root);
    }

    /**
     * True when the field has any of the given types; an empty array matches nothing.
     */
    private boolean isFieldType(FieldFacade field, FieldType[] field_types) {
        for (FieldType type : field_types) {
            if (field.isType(type)) {
                return true;
            }
        }
        return false;
    }
}
