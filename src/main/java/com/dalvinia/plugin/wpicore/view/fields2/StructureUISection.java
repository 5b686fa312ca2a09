/*
 * Provides the Structure page of the viewer customize dialog, with three radio buttons choosing
 * the flat, abbreviated or full hierarchy field structure. createSection must run first, because
 * it creates the buttons the other methods read. readFromCustomData then selects the button
 * matching the stored structure, and saveToCustomData writes the selected choice back.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.TextFactory;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class StructureUISection implements CustomizeDialogUISection {
   @Override
   public String getName() {
      return TextFactory.getText("Structure");
   }
   
   @Override
   public Control createSection(Composite parent) {
      // The section fills its parent horizontally but does not take extra vertical space.
      Composite section = new Composite(parent, SWT.NONE);
      final GridLayout gridLayout = new GridLayout(1, false);
      section.setLayout(gridLayout);
      section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      
      // The three radio buttons share one parent composite, so SWT lets only one of them be
      // selected at a time.
      _flat = new Button(section, SWT.RADIO);
      _flat.setText(TextFactory.getText("Flat")); //$NON-NLS-1$
      
      _short = new Button(section, SWT.RADIO);
      _short.setText(TextFactory.getText("Abbreviated_Hierarchy")); //$NON-NLS-1$
      
      _hierarchy = new Button(section, SWT.RADIO);
      _hierarchy.setText(TextFactory.getText("Full_Hierarchy")); //$NON-NLS-1$
      
      return section;
   }
   
   @Override
   public void readFromCustomData(CustomizeData input) {
      // The input must be a FieldViewerCustomizeData whose structure is non-null, or the cast or
      // the equals calls fail.
      FieldViewerData.FieldStructure fieldStructure = ((FieldViewerCustomizeData)input).getFieldData().getStructure();
      
      // Each button is set from its own comparison, so only the button matching the stored
      // structure ends up selected.
      _flat.setSelection(fieldStructure.equals(FieldViewerData.FieldStructure.FLAT));
      _hierarchy.setSelection(fieldStructure.equals(FieldViewerData.FieldStructure.HIERARCHICAL));
      _short.setSelection(fieldStructure.equals(FieldViewerData.FieldStructure.SHORT_HIERARCHY));
   }
   
   @Override
   public void saveToCustomData(CustomizeData input) {
      // If no button is selected, the stored structure is left unchanged.
      if (_flat.getSelection()) {
         ((FieldViewerCustomizeData)input).getFieldData().setStructure(FieldViewerData.FieldStructure.FLAT);
      }
      else if (_hierarchy.getSelection()) {
         ((FieldViewerCustomizeData)input).getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
      }
      else if (_short.getSelection()) {
         ((FieldViewerCustomizeData)input).getFieldData().setStructure(FieldViewerData.FieldStructure.SHORT_HIERARCHY);
      }
   }
   
   /**
    * This section ignores changes to column visibility.
    */
   @Override
   public void columnVisibilityChanged(List<XViewerColumn> changed_columns_old, List<XViewerColumn> changed_columns_new) {
   }


   private Button _flat;
   private Button _hierarchy;
   private Button _short;
}
