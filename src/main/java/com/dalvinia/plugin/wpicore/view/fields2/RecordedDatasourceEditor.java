package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Handles initially recorded datasources.
 * Does not allow user to edit the datasource but does allow them to force the datasource to
 * be considered "User configured"
 */
public class RecordedDatasourceEditor extends DatasourceEditor {
   /**
    * Builds a single checkbox. Its selection events go to a DataSourceChangedByWidgetListener.
    */
   public RecordedDatasourceEditor(DatasourceEditorInitializationContext _context, Composite _parent) {
      super(_context, _parent);
      
      _control = new Composite(_parent, SWT.NONE);
      _control.setLayout(new RowLayout(SWT.VERTICAL));
      
      _mark_configured = new Button(_control, SWT.CHECK);
      _mark_configured.setText(TextFactory.getText("RecordedDatasourceEditor.forceUserConfigured"));
      _mark_configured.addListener(SWT.Selection, new DataSourceChangedByWidgetListener());
   }
   
   /**
    * The selection context is ignored, and the checkbox is cleared each time a source is shown.
    */
   @Override
   public void setSource(DatasourceEditorSelectionContext _src) {
      // uncheck "forceUserConfigured" button by default
      _mark_configured.setSelection(false);
   }
   
   /**
    * The checkbox state is exposed through isForceUserConfiguredSet instead of through a source.
    */
   @Override
   public DataSource getSource() {
      // Never changes what is returned
      return null;
   }
   
   @Override
   public String isValid() {
      // Always valid
      return null;
   }
   
   public boolean isForceUserConfiguredSet() {
      return _mark_configured.getSelection();
   }
   
   @Override
   public Control getControl() {
      return _control;
   }
   
   /**
    * Creates a simple entry that provides the "View Recorded" capabilities 
    */
   public static DataSourceEditorEntry createRecordedEntry() {
      // Entry for DataSource selections, labelled "Recorded", that opens this editor.
      return new DataSourceEditorEntry(DataSource.class, RecordedDatasourceEditor.class, "Recorded") { //$NON-NLS-1$
         @Override
         public boolean canEdit(DatasourceEditorSelectionContext abstractSelectionContext) {
            // view recorded available as long as all sources are initially recorded
            Collection<? extends DataSource> sources = abstractSelectionContext.getSources();
            
            // An empty selection is never offered this editor.
            if (sources.isEmpty())
               return false;
            
            for (DataSource source : sources) {
               // A single null source, or a source not initially recorded, excludes the whole
               // selection. The constant's equals also covers a null author.
               if (source == null || !AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(source)))
                  return false;
            }
            
            return true;
         }
      };
   }
   
   private final Composite _control;
   private final Button _mark_configured;
   
}
