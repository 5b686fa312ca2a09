/*
 * Registers the nine columns of the field table and builds the default customization for each
 * namespace, setting field types, structure, sorting and some widths on top of column visibility
 * taken from the FieldViewerContext. It makes the XViewer create FieldViewerCustomizeData, persist
 * through FieldViewerCustomizations and use FieldViewerCustomMenu. The filter, search and
 * loaded-status parts follow the context's showFooter.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerFactory;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;
import org.eclipse.swt.SWT;

public class FieldViewerFactory extends XViewerFactory
{
   public FieldViewerFactory(String namespace, FieldViewerContext settings)
   {
      super(namespace);
      
      _settings = settings;
      
      // The ids are the names used by setColumnVisibility, by getXColumn and as sorting names such
      // as "name", "recorded" and "timestamp". The last three columns start hidden.
      XViewerColumn[] columns = new XViewerColumn[]
      {
         new XViewerColumn("name", TextFactory.getText("Name"), 200, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Name")),
         new XViewerColumn("type", TextFactory.getText("Type"), 80, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Type")),
         new XViewerColumn("datasource", TextFactory.getText("Datasource"), 150, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Datasource")),
         new XViewerColumn("recorded", TextFactory.getText("Recorded_Value"), 400, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Recorded_Value")),
         new XViewerColumn("author", TextFactory.getText("Author"), 60, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Author")),
         new XViewerColumn("timestamp", TextFactory.getText("Modified"), 100, SWT.LEFT, true, null, false, TextFactory.getText("FieldViewer.tooltip.Date")),
         new XViewerColumn("pagetitle", TextFactory.getText("Page_Title"), 200, SWT.LEFT, false, null, false, TextFactory.getText("FieldViewer.tooltip.Page")),
         new XViewerColumn("txntitle", TextFactory.getText("Transaction_Title"), 200, SWT.LEFT, false, null, false, TextFactory.getText("FieldViewer.tooltip.Transaction")),
         new XViewerColumn("url", TextFactory.getText("URL"), 400, SWT.LEFT, false, null, false, TextFactory.getText("FieldViewer.tooltip.URL")),
      };
      
      // Index 5 is the "timestamp" column, so reordering the array would move this date comparator
      // onto another column.
      columns[5].setSortDataType(null);
      columns[5].setComparator(new LastChangeDateComparator());
      
      registerColumns(columns);
   }
   
   @Override
   public boolean isFilterUiAvailable()
   {
      return _settings.showFooter();
   }
  
   @Override
   public boolean isHeaderBarAvailable()
   {
      return true;
   }
  
   @Override
   public boolean isSearchUiAvailable()
   {
      return _settings.showFooter();
   }
  
   @Override
   public boolean isLoadedStatusLabelAvailable()
   {
      return _settings.showFooter();
   }
  
   @Override
   public boolean isAdmin()
   {
      return true;
   }
  
   @Override
   public IXViewerCustomizations getXViewerCustomizations()
   {
      // A new instance on each call holds only the factory; all state lives in files, so every
      // instance sees the same data.
      return new FieldViewerCustomizations(this);
   }
  
   @Override
   public CustomizeData getDefaultTableCustomizeData()
   {
      // The cast expects the base class to build its data through createCustomizeData below.
      FieldViewerCustomizeData custData = (FieldViewerCustomizeData)super.getDefaultTableCustomizeData();
      
      // Context visibility overrides the registered show flags for each id in COLUMN_IDS; ids with
      // no column are skipped by setColumnVisibility.
      for (String columnId : FieldViewer.COLUMN_IDS)
         FieldViewerFactory.setColumnVisibility(custData, columnId, _settings.isColumnVisible(columnId));
   
      // Fields view gets name sorting, six types and SHORT_HIERARCHY. Headers view gets
      // HIERARCHICAL, Header and UrlPathSegment, and name and datasource narrowed from 200 and 150
      // to 150 and 60. Field editor gets HIERARCHICAL with type filtering off and no types. Any
      // other namespace keeps FieldViewerData's defaults: no types, filtering on, FLAT.
      if (getNamespace().equals(NAMESPACE_FIELDS_VIEW))
      {
         custData.getSortingData().addSortingName("name");

         custData.getFieldData().setTypes(new FieldType[]{FieldType.QueryParameter, FieldType.FormField, FieldType.FileUpload, FieldType.UserDefined, FieldType.JSON, FieldType.XML});
         custData.getFieldData().setShowUnparsedBodies(true);
         custData.getFieldData().setStructure(FieldViewerData.FieldStructure.SHORT_HIERARCHY);
      }
      else if (getNamespace().equals(NAMESPACE_HEADERS_VIEW))
      {
         custData.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
         custData.getFieldData().setTypes(new FieldType[]{FieldType.Header, FieldType.UrlPathSegment});
         
         // getXColumn must find these ids, which the constructor registers; a missing one would
         // return null and fail here.
         custData.getColumnData().getXColumn("name").setWidth(150);
         custData.getColumnData().getXColumn("datasource").setWidth(60);
      }
      else if (getNamespace().equals(NAMESPACE_FIELD_EDITOR))
      {
         custData.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
         custData.getFieldData().setFilterByType(false);
      }
      
      return custData;
   }

   public static void setColumnVisibility(FieldViewerCustomizeData custData, String columnName, boolean show)
   {
      // An unknown column name is ignored rather than raising an error.
      XViewerColumn xCol = custData.getColumnData().getXColumn(columnName);
      if (xCol != null)
         xCol.setShow(show);
   }

   @Override
   public CustomizeData createCustomizeData()
   {
      return new FieldViewerCustomizeData();
   }
   
   @Override
   public XViewerCustomMenu getXViewerCustomMenu()
   {
      return new FieldViewerCustomMenu(_settings);
   }
   
   private FieldViewerContext _settings;
   
   // namespace possibilities
   public static final String NAMESPACE_FIELDS_VIEW = "FieldsView";
   /**
    * Namespace strings also start the customization file names, so changing one hides that
    * namespace's saved files.
    */
   public static final String NAMESPACE_HEADERS_VIEW = "HeadersView";
   public static final String NAMESPACE_FIELD_EDITOR = "FieldEditor";
}
