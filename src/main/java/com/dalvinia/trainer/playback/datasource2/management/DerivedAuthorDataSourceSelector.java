/*
 * Selects data sources by the author that first created them, as reported by
 * DataSourceAnalyzer.getInitialAuthor.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;

/**
 * Selects the data sources whose initial author is the given author.
 * 
 */
public class DerivedAuthorDataSourceSelector implements DataSourceSelector<DataSource>
{
   private final DataSourceAuthor _author;

   public DerivedAuthorDataSourceSelector(DataSourceAuthor author)
   {
      // The Automatic author is rejected up front, and a null author fails here with
      // NullPointerException from the equals call.
      if (author.equals(AutomatedDataSourceAuthor.Automatic))
         throw new IllegalArgumentException("author="+author);
      _author = author;
   }

   @Override
   public boolean select(DataSource source)
   {
      // A source whose initial author is null is never selected.
      return _author.equals(DataSourceAnalyzer.getInitialAuthor(source));
   }
}
