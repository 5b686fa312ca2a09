/*
 * Handles a page refresh after a transaction. The extractor stores a delay in a user variable;
 * that value is read, cleared and parsed as an integer. The virtual user is then told to refresh
 * the current transaction after that delay, in the configured unit. processTransaction returns
 * true only when the refresh was requested. A missing extractor source, an OutOfDataError or a
 * non-numeric delay each log or ignore the problem and return false. replaceReferences gives back
 * this instance, null, or a clone holding the replaced extractor, depending on what the extractor
 * returns.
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

    /**
     * Defaults: delays are in seconds, downloading pauses during the delay (false continue flag),
     * and downloaded resources are not reloaded.
     */
    public PageRefreshProcessor(EditableHttpExtractor extractor) {
        this(extractor, Duration.Unit.SECONDS, false, false);
    }//end constructor(EditableHttpExtractor)

    public PageRefreshProcessor(EditableHttpExtractor extractor, Duration.Unit result_unit, boolean continue_download_during_delay,
            final boolean reload_downloaded) {
        _extractor = extractor;
        // The variable name is read once here. processTransaction expects the extractor to store
        // the delay under this name.
        _variable_name = _extractor.getVariableName();
        _result_units = result_unit;
        _continue_download_during_delay = continue_download_during_delay;
        _reload_all_downloaded_resources = reload_downloaded;
    }//end constructor(EditableHttpExtractor, Unit, boolean, boolean)

    @SuppressWarnings("deprecation")
    public boolean processTransaction(final HttpTransaction txn, final HttpResponse response, final UserState userstate,
            final ServerConnectionHandler handler, final VirtualUser user, final DataSourceAssembler assembler) {
        // Declared outside the try so the NumberFormatException handler can log the raw text.
        String delay=null;
        try {
            _extractor.extractData(txn.getRequest(), response, userstate, assembler);
            delay = new String(userstate.getVariable(_variable_name));
            // Cleared before parsing, so even a non-numeric value does not linger into later
            // transactions.
            userstate.clearVariable(_variable_name);
            // The number is read in getResultUnits, not always seconds. For example, "5" with the
            // SECONDS unit means a five-second delay.
            int seconds = Integer.parseInt(delay);
            // The fourth argument is the inverse of the continue flag, so false there means pause
            // downloads while waiting.
            user.refreshCurrentTransaction(txn, handler, seconds, getResultUnits(), !_continue_download_during_delay,
                    _reload_all_downloaded_resources);
            // The only path that returns true; every caught exception falls through to false.
            return true;
        } catch(final ExtractorSourceNotFoundException e) {
            //do nothing; no refresh requested
        } catch(final OutOfDataError e) {
            //somethings hosed with our configuration
            Debug.log.out("RefreshPageProcessor.postProcessTransaction() - configuration problem", e); 
        } catch(final NumberFormatException format_exception) {
            //a refresh was found, but its delay is not a number
            Debug.log.out("PageRefreshProcessor.postProcessTransaction() - non-numeric refresh found: "+delay);
        }//end try / catch
        return false;
    }//end processTransaction(HttpTransaction)

    public int getPriorityClass() {
        return 0;
    }//end getPriorityClass()
    
    /**
     * Content is needed only if the extractor needs it.
     */
    public boolean requiresContent() {
        return _extractor.requiresContent();
    }//end requiresContent()
    
    public String getTag() {
        return _tag;
    }//end getTag()

    public void setTag(String tag) {
        _tag = tag;
    }//end setTag(String)
    
    public CharSequence getDescription() {
        return TextFactory.getText("PageRefreshProcessor.description", new Object[] {
            _extractor.getDescription()
        });
    }//end getDescription()
    
    /**
     * The extractor's data sources are this processor's only dependencies.
     */
    public Set<DataSource<Http>> getDependencies() {
        return _extractor.getDependencies();
    }//end getDependencies()
    
    public EditableHttpExtractor getExtractor() {
        return _extractor;
    }//end getExtractor()

    /**
     * Falls back to seconds when the constructor was given a null unit.
     */
    public Duration.Unit getResultUnits() {
        if(_result_units == null) {
            return Duration.Unit.SECONDS;
        } else {
            return _result_units;
        }//end if / else
    }//end getResultUnits()

    public boolean willContinueDownloadDuringDelay() {
        return _continue_download_during_delay;
    }//end willContinueDownloadDuringDelay()
    
    public boolean willReloadResourcesOnRefresh() {
        return _reload_all_downloaded_resources;
    }//end willReloadResourcesOnRefresh()
    public Object clone() {
        try {
            return super.clone();
        } catch(final CloneNotSupportedException e) {
            throw new RuntimeException("Clone not supported.");
        }//end catch
    }//end clone()
    
    /**
     * Same extractor back means nothing changed, so this instance is reused. A null extractor
     * yields null. Otherwise a clone receives the new extractor and this instance is left
     * unchanged.
     */
    public Actor replaceReferences(final DataSourceReplacementContext references) {
        EditableHttpExtractor extractor = (EditableHttpExtractor)_extractor.replaceReferences(references);
        if(extractor == _extractor) {
            return this;
        } else if(extractor==null) {
            return null;
        } else {
            PageRefreshProcessor result = (PageRefreshProcessor)this.clone();
            result._extractor = extractor;
            return result;
        }//end if / else
    }//end replaceReferences(DataSourceReplacementContext)

    private String _tag;
    /**
     * Not final, so replaceReferences can swap it on a clone.
     */
    private EditableHttpExtractor _extractor;
    private final String _variable_name;
    private final Duration.Unit _result_units;
    private final boolean _continue_download_during_delay;
    private final boolean _reload_all_downloaded_resources;

    private static final long serialVersionUID = -1620470278523408922L;
}//end class PageRefreshProcessor
