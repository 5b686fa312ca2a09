/*
 * Orders field tree elements by when their value source was last edited, newest first. getDate
 * finds the source through lookupValueSourceForUserExternal. An element gets no date when its
 * source is missing, was initially recorded, or has no metadata, and undated elements sort after
 * all dated ones.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Comparator;
import java.util.Date;

/**
 * This class is intended to compare two FieldElements by their last modification date.
 * Newer dates are ordered first; elements without a date are ordered last.
 */
public class LastChangeDateComparator implements Comparator<Object> {
   public LastChangeDateComparator() {
   }
   
   @Override
   public int compare(Object o1, Object o2) {
      Date date1 = getDate(o1);
      Date date2 = getDate(o2);
      
      // Two undated elements compare equal; an undated element sorts after any dated one.
      if (date1 == null && date2 == null)
         return 0;
      if (date1 == null)
         return 1;
      if (date2 == null)
         return -1;
      
      // The arguments are reversed so that a later edit date sorts before an earlier one.
      return date2.compareTo(date1);
   }
   
   private Date getDate(Object object) {
      if (object instanceof FieldElement) {
         FieldElement fe = (FieldElement)object;
         FieldFacade field = fe.getField();
         DataSource dataSource = lookupValueSourceForUserExternal(field);
         if (dataSource == null)
            return null;
         
         DataSourceAuthor initialAuthor = DataSourceAnalyzer.getInitialAuthor(dataSource);
         // A source whose first author was the recording is treated as never edited.
         if (initialAuthor == AutomatedDataSourceAuthor.Recorded)
            return null;
         
         DataSourceMetaData metaData = dataSource.getMetaData();
         if (metaData == null)
            return null;
         
         return metaData.getEditDate();
      }
      return null;
   }
   
   /**
    * For a name/value pair, the natural value's current source is preferred when it exists and was
    * not initially recorded; otherwise the field's own current source is returned.
    */
   static DataSource lookupValueSourceForUserExternal(FieldFacade ffacade) {
      if (ffacade instanceof NameValueFieldFacade) {
         DataSource dataSource = ((NameValueFieldFacade)ffacade).getNaturalValue().getCurrentSource(true);
         if (dataSource != null) {
            DataSourceAuthor initialAuthor = DataSourceAnalyzer.getInitialAuthor(dataSource);
            if (initialAuthor != AutomatedDataSourceAuthor.Recorded)
               return dataSource;
         }
      }
      return ffacade.getCurrentSource(true);
   }
}
