/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the text filter: a regular expression a row must match in one of its shown columns.
 */
public class FilterCustomUISection implements CustomizeDialogUISection {

   private Text filterText;

   @Override
   public String getName() {
      return XViewerText.get("FilterCustomUISection.section.name");
   }

   @Override
   public Control createSection(Composite parent) {
      Composite section = new Composite(parent, SWT.NONE);
      section.setLayout(new GridLayout(1, false));
      new Label(section, SWT.NONE).setText(XViewerText.get("FilterCustomUISection.text"));
      filterText = new Text(section, SWT.BORDER | SWT.SINGLE);
      filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      return section;
   }

   @Override
   public void readFromCustomData(CustomizeData customizeData) {
      filterText.setText(customizeData.getFilterText());
   }

   @Override
   public void saveToCustomData(CustomizeData customizeData) {
      customizeData.setFilterText(filterText.getText());
   }

   @Override
   public void columnVisibilityChanged(List<XViewerColumn> shownColumns, List<XViewerColumn> hiddenColumns) {
      // the text filter applies to whichever columns are shown
   }
}
