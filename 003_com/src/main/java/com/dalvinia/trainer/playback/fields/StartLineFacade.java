package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;

public class StartLineFacade extends ComponentBinaryFieldFacade {
  /**
   * The caption depends on whether the parent is a request. Any other parent gets the status-line
   * caption.
   */
  StartLineFacade(HttpMessageFieldFacade parent,  BaseParsedComponentFieldData<?> field) {
    super(parent,  new FieldFacadeRelativeUID("STARTLINE"), TextFactory.getText(parent instanceof HttpRequestFieldFacade?"Request_Line":"Status_Line"), field);
  }

  @Override
  public DataSource getCurrentSource(boolean useUpstream) {
    FieldFacade parent = getParent();
    if (parent instanceof HttpRequestFieldFacade) {
      return ((HttpRequestFieldFacade)parent).getCurrentSource().getStartLineSource();
    }
    else {
      throw new IllegalArgumentException("not implemented for responses");
    }
  }

  /**
   * Returns the original source for this HTTP message. 
   * 
   * <ol>
   * <li>If the parent is not a {@link HttpMessageFieldFacade} there is no way to find the original data.
   * <li>For a request message
   *   <ol>
   *   <li>Get the startline data source from the {@link HttpRequestFieldFacade}.
   *   <li>If the data source is a {@link ConstantDataSource} that is authored by 
   *      {@link AutomatedDataSourceAuthor#Recorded} the data source is the original.
   *   <li>If the data source is a {@link DerivedDataSource} extract the {@link ConstantDataSource} that 
   *       it derives from and, if that is authored by 
   *        {@link AutomatedDataSourceAuthor#Recorded}, it is the original.
   *   </ol>
   * <li>Otherwise build a recorded data source from the bytes of the message's start line.
   * </ol>
   * 
   * @return the recorded data source or null.
   */
  @Override
  public DataSource getRecordedSource() {
    FieldFacade parent = getParent();
    if (!(parent instanceof HttpMessageFieldFacade)) {
      return null;
    }
    DataSource source = null;
    if (parent instanceof HttpRequestFieldFacade) {
      HttpRequestFieldFacade request_facade =  (HttpRequestFieldFacade)parent;
      source = request_facade.getCurrentSource().getStartLineSource();
      // A null source matches neither branch and falls through to rebuilding from the message
      // bytes.
      if (source instanceof ConstantDataSource &&
          AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(source))) {
        return source;
      }
      else if (source instanceof DerivedDataSource) {
        ConstantDataSource basesource = ((DerivedDataSource)source).getBaseSource();
        if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(basesource))) {
          return basesource;
        }
      }
    }
    // Responses, and requests whose source is not a recorded constant, end up here. A new source
    // authored as Recorded is built from the start line's bytes 0 to getLength().
    StartLine startline = ((HttpMessageFieldFacade)parent).getMessage().getStartLine();
    source = ByteArrayDataSource.createFromByteArray(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), startline.peekBytes(), 0, startline.getLength());
    return source;
  }
  
  
}
