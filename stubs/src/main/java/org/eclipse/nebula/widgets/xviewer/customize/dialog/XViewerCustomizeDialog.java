/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Edits the viewer's customization, one tab per section, and saves, deletes and picks saved
 * customizations. OK shows the edited customization in the viewer.
 */
public class XViewerCustomizeDialog extends Dialog {

   private final XViewer xViewer;
   private final CustomizeDialogUISection[] sections;
   private CustomizeData working;
   private List<CustomizeData> saved = new ArrayList<CustomizeData>();
   private org.eclipse.swt.widgets.List savedList;
   private Button deleteButton;
   private Button defaultButton;

   public XViewerCustomizeDialog(XViewer xViewer, CustomizeDialogUISection[] sections) {
      super(xViewer.getTree().getShell());
      this.xViewer = xViewer;
      this.sections = sections;
      setShellStyle(getShellStyle() | SWT.RESIZE);
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(XViewerText.get("XViewerCustomizeDialog.title"));
   }

   private CustomizeManager mgr() {
      return xViewer.getCustomizeMgr();
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      area.setLayout(new GridLayout(2, false));

      Composite left = new Composite(area, SWT.NONE);
      left.setLayout(new GridLayout(1, false));
      left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
      new Label(left, SWT.NONE).setText(XViewerText.get("XViewerCustomizeDialog.saved"));
      savedList = new org.eclipse.swt.widgets.List(left, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
      GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
      listData.widthHint = 180;
      savedList.setLayoutData(listData);
      savedList.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            CustomizeData picked = selectedSaved();
            if (picked != null) {
               working = mgr().getTableDefaultCustData();
               working.importDataFrom(picked);
               readSections();
            }
            updateButtons();
         }
      });
      IXViewerCustomizations store = mgr().getCustomizations();
      boolean persist = store != null && store.isCustomizationPersistAvailable();
      Button saveButton = button(left, "XViewerCustomizeDialog.save");
      saveButton.setEnabled(persist);
      saveButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            saveAs();
         }
      });
      deleteButton = button(left, "XViewerCustomizeDialog.delete");
      deleteButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            delete();
         }
      });
      defaultButton = new Button(left, SWT.CHECK);
      defaultButton.setText(XViewerText.get("XViewerCustomizeDialog.default"));
      defaultButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            setDefault(defaultButton.getSelection());
         }
      });

      TabFolder tabs = new TabFolder(area, SWT.TOP);
      GridData tabData = new GridData(SWT.FILL, SWT.FILL, true, true);
      tabData.widthHint = 520;
      tabData.heightHint = 320;
      tabs.setLayoutData(tabData);
      for (CustomizeDialogUISection section : sections) {
         if (section instanceof FilterCustomUISection && !xViewer.getXViewerFactory().isSearchUiAvailable()) {
            continue;
         }
         if (section instanceof ColumnsCustomUISection) {
            ((ColumnsCustomUISection) section).setDialog(this);
         }
         TabItem item = new TabItem(tabs, SWT.NONE);
         item.setText(section.getName());
         item.setControl(section.createSection(tabs));
      }

      working = mgr().generateCustDataFromTable();
      readSections();
      loadSavedList();
      return area;
   }

   private Button button(Composite parent, String key) {
      Button b = new Button(parent, SWT.PUSH);
      b.setText(XViewerText.get(key));
      b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      return b;
   }

   private boolean shown(CustomizeDialogUISection section) {
      return !(section instanceof FilterCustomUISection) || xViewer.getXViewerFactory().isSearchUiAvailable();
   }

   private void readSections() {
      for (CustomizeDialogUISection section : sections) {
         if (shown(section)) {
            section.readFromCustomData(working);
         }
      }
   }

   private void saveSections(CustomizeData data) {
      for (CustomizeDialogUISection section : sections) {
         if (shown(section)) {
            section.saveToCustomData(data);
         }
      }
   }

   /**
    * Passes the columns shown and hidden in one section on to the others.
    */
   void columnVisibilityChanged(CustomizeDialogUISection source, List<XViewerColumn> shownColumns,
         List<XViewerColumn> hiddenColumns) {
      for (CustomizeDialogUISection section : sections) {
         if (section != source && shown(section)) {
            section.columnVisibilityChanged(shownColumns, hiddenColumns);
         }
      }
   }

   private void loadSavedList() {
      savedList.removeAll();
      try {
         saved = mgr().getSavedCustDatas();
      } catch (Exception ex) {
         XViewerLog.logAndPopup(XViewerCustomizeDialog.class, Level.SEVERE, ex);
         saved = new ArrayList<CustomizeData>();
      }
      for (CustomizeData data : saved) {
         savedList.add(data.getName());
      }
      updateButtons();
   }

   private CustomizeData selectedSaved() {
      int index = savedList.getSelectionIndex();
      return index < 0 || index >= saved.size() ? null : saved.get(index);
   }

   private void updateButtons() {
      CustomizeData picked = selectedSaved();
      boolean admin = xViewer.getXViewerFactory().isAdmin();
      deleteButton.setEnabled(picked != null && admin);
      defaultButton.setEnabled(picked != null && admin);
      boolean isDefault = false;
      if (picked != null) {
         try {
            isDefault = mgr().getCustomizations().isCustomizationUserDefault(picked);
         } catch (Exception ex) {
            XViewerLog.log(XViewerCustomizeDialog.class, Level.WARNING, ex);
         }
      }
      defaultButton.setSelection(isDefault);
   }

   private void saveAs() {
      InputDialog ask = new InputDialog(getShell(), XViewerText.get("XViewerCustomizeDialog.save"),
         XViewerText.get("XViewerCustomizeDialog.name"), working.getName(), null);
      if (ask.open() != Window.OK || ask.getValue().trim().length() == 0) {
         return;
      }
      CustomizeData data = mgr().getTableDefaultCustData();
      data.importDataFrom(working);
      saveSections(data);
      data.setName(ask.getValue().trim());
      try {
         mgr().saveCustomization(data);
      } catch (Exception ex) {
         XViewerLog.logAndPopup(XViewerCustomizeDialog.class, Level.SEVERE, ex);
      }
      loadSavedList();
   }

   private void delete() {
      CustomizeData picked = selectedSaved();
      if (picked == null) {
         return;
      }
      try {
         mgr().deleteCustomization(picked);
      } catch (Exception ex) {
         XViewerLog.logAndPopup(XViewerCustomizeDialog.class, Level.SEVERE, ex);
      }
      loadSavedList();
   }

   private void setDefault(boolean isDefault) {
      CustomizeData picked = selectedSaved();
      if (picked == null) {
         return;
      }
      try {
         mgr().getCustomizations().setUserDefaultCustData(picked, isDefault);
      } catch (Exception ex) {
         XViewerLog.logAndPopup(XViewerCustomizeDialog.class, Level.SEVERE, ex);
      }
   }

   @Override
   protected void okPressed() {
      saveSections(working);
      mgr().loadCustomization(working);
      super.okPressed();
   }
}
