/*
 * Detects a page-refresh delay in a response and asks the virtual user to repeat the current
 * transaction after that delay. The extractor writes the delay into a user-state variable whose
 * name is captured at construction. processTransaction then reads that variable, clears it, parses
 * it as an integer and passes it to refreshCurrentTransaction together with the configured unit
 * and download flags. It returns true only when a refresh was scheduled: missing data,
 * configuration errors and non-numeric values all end in false. replaceReferences swaps in a
 * replaced extractor on a shallow clone.
 */
package com.dalvinia.net.http.processor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.Set;

public class PageRefreshProcessor extends BaseActor implements TransactionProcessor, Serializable {


  public PageRefreshProcessor( EditableHttpExtractor extractor ) {
    // Defaults are seconds, download stopped during the delay (the negated false reaches the user
    // as true) and no reload of already downloaded resources.
    this( extractor, Duration.Unit.SECONDS, false, false );
  }


  public PageRefreshProcessor( EditableHttpExtractor extractor, Duration.Unit result_unit, boolean continue_download_during_delay, boolean reload_downloaded ) {
    _extractor = extractor;
    // The name is read once, so clones made by replaceReferences keep this name even after their
    // extractor is replaced.
    _variable_name = _extractor.getVariableName();
    _result_units = result_unit;
    _continue_download_during_delay = continue_download_during_delay;
    _reload_all_downloaded_resources = reload_downloaded;
  }


  public boolean processTransaction(HttpTransaction txn, HttpResponse response, UserState userstate, ServerConnectionHandler handler, VirtualUser user, DataSourceAssembler assembler)
  {
    String delay = null;
    try {

      // When the response has nothing to extract, this throws ExtractorSourceNotFoundException and
      // the method falls through to return false.
      _extractor.extractData( txn.getRequest(), response, userstate, assembler );

      // copy the refresh time then remove the variable
      delay = new String( userstate.getVariable( _variable_name ) );
      // Clearing the variable keeps the delay from lingering in the user state after it has been
      // used.
      userstate.clearVariable( _variable_name );

      // For example "5" gives 5, counted in getResultUnits() whatever the variable name says,
      // while "5s" or " 5" throws NumberFormatException, which is logged before the method returns
      // false.
      int seconds = Integer.parseInt( delay );
      // The download flag is inverted here: the user is told to stop downloading unless
      // downloading was configured to continue during the delay.
      user.refreshCurrentTransaction( txn, handler, seconds, getResultUnits(), !_continue_download_during_delay, _reload_all_downloaded_resources );
      return true;

    } catch( ExtractorSourceNotFoundException e ) {
      // this merely indicates that the extractor didn't find data to extract
    } catch ( OutOfDataError oode ) {
       Debug.log.out( "RefreshPageProcessor.postProcessTransaction() - configuration problem", oode );
    } catch ( NumberFormatException format_exception ) {
      Debug.log.out("PageRefreshProcessor.postProcessTransaction() - non-numeric refresh found: " + delay);
    }

    // probably didn't find data to extract
    return false;
  }

  public int getPriorityClass()
  {
    // This processor always reports priority class 0, while CookieProcessor uses a value given to
    // its constructor.
    return 0;
  }


  public boolean requiresContent() {
    return _extractor.requiresContent();
  }


  public String getTag() {
    return _tag;
  }


  public void setTag( String tag ) {
    _tag = tag;
  }


  public CharSequence getDescription()
  {
    return TextFactory.getText("PageRefreshProcessor.description", new Object[]{_extractor.getDescription()} );
  }


  public Set<DataSource<Http>> getDependencies() {
    return _extractor.getDependencies();
  }


  public EditableHttpExtractor getExtractor() {
    return _extractor;
  }


  public Duration.Unit getResultUnits() {
    // A null unit falls back to seconds, which matches the short constructor.
    if (_result_units == null) {
      return Duration.Unit.SECONDS;
    }
    return _result_units;
  }


  public boolean willContinueDownloadDuringDelay() {
    return _continue_download_during_delay;
  }


  public boolean willReloadResourcesOnRefresh() {
    return _reload_all_downloaded_resources;
  }


  public Object clone()
 	{
     try {
       return super.clone();
     } catch ( CloneNotSupportedException ce ) {
       // this should never happen from our own clone()
       throw new RuntimeException( "Clone not supported." );
     }
 	}


	@Override
  public Actor replaceReferences( DataSourceReplacementContext references )
 	{
    EditableHttpExtractor extractor = (EditableHttpExtractor) _extractor.replaceReferences( references );

 		// The replacement has three outcomes: the same extractor keeps this instance, null
 		// propagates as null, and anything else produces a clone.
 		if ( extractor ==  _extractor )
 			return this;
 		else if ( extractor == null )
 			return null;
 		else {
       // The shallow clone shares the final fields, including the variable name captured from the
       // old extractor.
       PageRefreshProcessor result = (PageRefreshProcessor)this.clone();
       result._extractor = extractor;
       return result;
 		}
 	}


  private String _tag;
  private EditableHttpExtractor _extractor;
  private final String _variable_name;
  private final Duration.Unit _result_units;
  private final boolean _continue_download_during_delay;
  private final boolean _reload_all_downloaded_resources;
	private static final long serialVersionUID = -1620470278523408922L;
}
