/*
 * Chooses which FieldStructure implementation lays out the selected fields for the viewer. The
 * headers view of the context wins first; otherwise the structure setting in the customization
 * data picks the flat or the short hierarchy variant, and any other setting falls back to the full
 * hierarchy.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.HTTPTestCase;

import org.eclipse.jface.viewers.IStructuredSelection;

public class FieldStructureFactory {

    FieldViewerContext _context;
    FieldViewerCustomizeData _customizations;

    public FieldStructureFactory(FieldViewerContext context) {
        super();
        _context = context;
    }

    public void setCustomizations(final FieldViewerCustomizeData customizations) {
        _customizations = customizations;
    }

    /**
     * Unless the context is the headers view, setCustomizations must have been called first, since
     * a null _customizations makes the next check throw NullPointerException.
     */
    public FieldStructure getFieldStructure(IStructuredSelection selections, HTTPTestCase testCase) {

        if (_context.isHeadersView()) {
            return new HeadersFieldStructure(selections, testCase, _customizations, _context);
        }

        if (_customizations.getFieldData().getStructure().equals(FieldViewerData.FieldStructure.FLAT)) {
            return new FlatFieldStructure(selections, testCase, _customizations, _context);
        }

        if (_customizations.getFieldData().getStructure().equals(FieldViewerData.FieldStructure.SHORT_HIERARCHY)) {
            return new AbbreviatedHierarchyFieldStructure(selections, testCase, _customizations, _context);
        }

        return new FullHierarchyFieldStructure(selections, testCase, _customizations, _context);
    }
}
