package com.dalvinia.net.http.processor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.Set;

/**
 * Reads a refresh delay from the response through an extractor and asks the virtual user to
 * refresh the current transaction after that delay.
 */
public class PageRefreshProcessor extends BaseActor
	implements TransactionProcessor, Serializable {

	/**
	 * Creates Processor that allows for page refresh using content from the page
	 * 
     * @param extractor Instruction for parsing the source of the refresh value, and storing it in a variable
	 */
	public PageRefreshProcessor(final HttpExtractor extractor) {
		// Defaults: the value is in seconds, downloads pause during the delay, and only the HTML
		// is reloaded.
		this(extractor, Duration.Unit.SECONDS, false, false);
	}

	/**
	 * Creates Processor that allows for page refresh using content from the page
	 *
     * @param extractor Instruction for parsing the source of the refresh value, and storing it in a variable
     * @param result_units What the result value should be interpreted as
     * @param continue_download_during_delay If false all resource downloading will pause while the client waits for refresh
     * @param reload_all_downloaded_resources If TRUE this refresh will reload all downloaded resources, otherwise only the HTML
	 */
	public PageRefreshProcessor(final HttpExtractor extractor, final Duration.Unit result_units, final boolean continue_download_during_delay, final boolean reload_all_downloaded_resources) {
		_extractor = extractor;
		// The variable name is taken once here, and replaceReferences keeps it, so a replacement
		// extractor must store into the same variable.
		_variable_name = _extractor.getVariableName();
		_result_units = result_units;
		_continue_download_during_delay = continue_download_during_delay;
		_reload_all_downloaded_resources = reload_all_downloaded_resources;
	}

   public boolean processTransaction(final HttpTransaction t, final HttpResponse response,
      final UserState state, final ServerConnectionHandler connection,
      final VirtualUser virtual_user,
      final DataSourceAssembler assembler) {
     String value = null;
      try {
        _extractor.extractData(t.getRequest(), response, state, assembler);
        // The extractor stores its result in the user variable named above, which is read back
        // here.
        value = new String(state.getVariable(_variable_name));
        // The variable is cleared before parsing, so even a non-numeric value is not left behind.
        state.clearVariable(_variable_name);	// Clear the value so it doesn't interfere with other processors
        // The value must be a plain integer. For example, "5" with seconds units gives a 5 second
        // delay, while "5.5", " 5" or an empty value throw NumberFormatException, which is logged,
        // and no refresh happens.
        final int refresh_time = Integer.parseInt(value);
        // The flag is negated because the call takes "pause downloads" rather than "continue
        // downloads".
        virtual_user.refreshCurrentTransaction(t, connection, refresh_time, getResultUnits(), !_continue_download_during_delay, _reload_all_downloaded_resources);
        // True is returned only when a refresh was actually scheduled.
        return true;
      } catch (final ExtractorSourceNotFoundException ex) {
         // When the page has no refresh source, nothing is logged and false is returned.
         ;
      } catch (final OutOfDataError ode) {
         Debug.log.out("RefreshPageProcessor.postProcessTransaction() - configuration problem", ode);
      } catch (final NumberFormatException nfe) {
        Debug.log.out("PageRefreshProcessor.postProcessTransaction() - non-numeric refresh found: "+value);
      }
      return false;
   }

	public int getPriorityClass() {
		return 0;
	}

	public boolean requiresContent() {
		return _extractor.requiresContent();
	}

   public String getTag() { return _tag; }

   public void setTag(final String tag) { _tag = tag; }

   public CharSequence getDescription() {
      return TextFactory.getText("PageRefreshProcessor.description", _extractor.getDescription());
   }

   public Set<DataSource> getDependencies() { return _extractor.getDependencies(); }

   public HttpExtractor getExtractor() { return _extractor; }

	public Duration.Unit getResultUnits() {
		// Null units fall back to seconds.
		return _result_units == null ? Duration.Unit.SECONDS : _result_units; // defaults to seconds when unset
	}

	public boolean willContinueDownloadDuringDelay() {
		return _continue_download_during_delay;
	}

	public boolean willReloadResourcesOnRefresh() {
		return _reload_all_downloaded_resources;
	}

   /**
    * The clone is shallow; the final settings and the variable name are shared with the original.
    */
   public Object clone() {
      try {
         return super.clone();
      } catch (final CloneNotSupportedException ex) {
         throw new RuntimeException("Clone not supported.");
      }
   }

   public Actor replaceReferences(final DataSourceReplacementContext context) {
      final HttpExtractor new_extractor = (HttpExtractor) _extractor.replaceReferences(context);
      if (new_extractor == _extractor)
         return this;
      // A null replacement extractor removes the processor altogether instead of producing a copy.
      if (new_extractor == null) {
         return null;
      } else {
         final PageRefreshProcessor copy = (PageRefreshProcessor) clone();
         copy._extractor = new_extractor;
         return copy;
      }
   }

   private String _tag;
   private HttpExtractor _extractor;
   private final String _variable_name;
	private final Duration.Unit _result_units;
   private final boolean _continue_download_during_delay;
	private final boolean _reload_all_downloaded_resources;
	private static final long serialVersionUID = -1620470278523408922L;

}
