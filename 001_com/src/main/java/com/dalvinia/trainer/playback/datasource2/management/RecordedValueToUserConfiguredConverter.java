/*
 * A replacement filter that converts data sources authored by recording into user-owned ones and
 * passes every other source through unchanged. Recorded constants are detached from their upstream
 * references under a user-initiated initializer. Any other recorded source makes the mapping fail
 * with DataSourceReplacementException.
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

public class RecordedValueToUserConfiguredConverter implements DataSourceReplacementContext.ReplacementFilter {
  private DataSourceInitializer _user_init; 

  /**
   * Creates the initializer on first use and then reuses it for every constant this converter
   * handles.
   */
  private DataSourceInitializer getUserInitializer() {
    if(_user_init == null)
    {
      _user_init = DataSourceInitializer.createUserInitiatedContext(); 
    }
    return _user_init; 
  }
  
  @Override
  public DataSource map(final DataSource orig, final DataSourceReplacementContext context) {
    if(DataSourceAnalyzer.getAuthor(orig) != AutomatedDataSourceAuthor.Recorded)
    {
      return orig; 
    }
    
    if(orig instanceof ConstantDataSource) 
    {
      return IndependantConstantRegion.removeUpstreamReferences(getUserInitializer(), (ConstantDataSource)orig, true); 
    }
    
    throw new DataSourceReplacementException("Cannot convert recorded source " + orig + " to user defined source");
  }
  
}
