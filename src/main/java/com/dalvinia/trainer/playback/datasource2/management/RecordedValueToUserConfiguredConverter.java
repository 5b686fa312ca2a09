/*
 * Converts recorded data sources into user-configured ones while a replacement context walks a
 * data source tree. Sources whose author is not Recorded pass through as the same instance. A
 * recorded constant is rebuilt under a user-initiated initializer with its upstream references
 * removed, and any other recorded source stops the pass with DataSourceReplacementException.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.IndependantConstantRegion;

/**
 * This {@link DataSourceReplacementContext.ReplacementFilter} converts recorded values to user configured values.
 * For example a constant that was recorded can become a user configured constant.
 *
 */
public class RecordedValueToUserConfiguredConverter implements DataSourceReplacementContext.ReplacementFilter
{
   /**
    * Created on first use, then shared by every conversion this filter instance performs.
    */
   private DataSourceInitializer _user_init;

   private DataSourceInitializer getUserInitializer()
   {
      if (_user_init == null)
         _user_init = DataSourceInitializer.createUserInitiatedContext();
      return _user_init;
   }

   public DataSource map(
      DataSource orig,
      DataSourceReplacementContext context)
   {
      // The author is compared by identity, so only the Recorded value itself triggers conversion.
      if (DataSourceAnalyzer.getAuthor(orig) != AutomatedDataSourceAuthor.Recorded)
         return orig;
      if (orig instanceof ConstantDataSource)
         return IndependantConstantRegion.removeUpstreamReferences(getUserInitializer(),(ConstantDataSource)orig,true);
      // Recorded sources that are not constants have no user-configured form here, so the whole
      // replacement fails instead of keeping them.
      throw new DataSourceReplacementException("Cannot convert recorded source "+orig+" to user defined source");
   }
}
