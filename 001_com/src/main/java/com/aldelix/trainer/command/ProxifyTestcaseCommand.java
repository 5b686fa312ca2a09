/*
 * Walks the transactions of a testcase and, for each plain (non-secure) request, brings the
 * request line into proxified or non-proxified form. The form depends on whether the proxy
 * selector returns an address for the request's host and URL. A system property picks one of two
 * paths per transaction. The datasource path swaps the URI field's source and blanks proxy headers
 * through field facades. The legacy path adds tagged filters to the transaction's filter list.
 * Both paths share _userstate, whose parameter provider resolves dataset values, and both add to
 * _changed, the count of altered transactions.
 */
package com.aldelix.trainer.command;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.ProxifyStartLineFilter;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

/**
 * Traverses all transactions of a testcase and adjusts the startline and Host header
 * as necessary to send proxified or non-proxified requests, depending on the protocol and whether
 * or not there is a proxy in place for access to that host.
 */
public class ProxifyTestcaseCommand extends TestcaseTraversalCommand {

    /**
     * Builds a parameter set provider over every dataset in the repository, so dataset-driven
     * parts of URLs and Host values can be resolved.
     */
    public ProxifyTestcaseCommand(HTTPTestCase testcase, iProxyAddressFactory proxyselector, Repository repo) {
        this(new ParameterSetProvider(repo.getDatasetList().toArray(new DataSet[0])), testcase, proxyselector);
    }
    
    /**
     * Works on the provider returned by createIndependantCopy rather than on psp itself.
     */
    public ProxifyTestcaseCommand(HTTPTestCase testcase, iProxyAddressFactory proxyselector, ParameterSetProvider psp) {
    	this(psp.createIndependantCopy(), testcase, proxyselector);
	}

	/**
	 * The provider comes first here, which gives this constructor a signature distinct from the
	 * two public ones.
	 */
	private ProxifyTestcaseCommand(ParameterSetProvider psp, HTTPTestCase testcase, iProxyAddressFactory proxyselector) {
        super("Proxify testcase", testcase);
        // Checked up front because both paths ask the selector for a proxy address on every
        // transaction.
        if (proxyselector == null) {
            throw new NullPointerException("proxyselector");
        }
        _proxy_selector = proxyselector;
        _userstate.setParameterProvider(new ParameterProvider(psp));
        // Used only by the legacy path. The tag equals PROXIFY_TAG, so the sweep at the start of
        // transaction_legacy also removes these filters when a later run finds them.
        _remove_proxy_headers = new RemoveHeaderFilter[] { new RemoveHeaderFilter(HeaderID.PROXY_CONNECTION, 50), new RemoveHeaderFilter(HeaderID.PROXY_AUTHORIZATION, 50), };
        for (RemoveHeaderFilter rhf : _remove_proxy_headers) {
			rhf.setTag("Proxify");
        }
	}

	/* (non-Javadoc)
	 * @see com.aldelix.trainer.command.TestcaseTraversalCommand#doUndo()
	 */
	public void doUndo() {
		// Nothing to do.
	}
	
	/**
	 * Counts transactions in which either path changed something; it is never reset, so repeated
	 * traversals keep adding to it.
	 */
	public int getChangedTransactionCount() {
		return _changed;
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.command.Command#isUndoable()
	 */
	public boolean isUndoable() {
		// We will update all transactions, but do not support undo.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.aldelix.trainer.command.TestcaseTraversalCommand#transaction(com.dalvinia.net.http.HttpTransaction, int)
	 */
	public final void transaction(HttpTransaction txn, int number) {
        // The system property decides, per call, whether the filter-based legacy path or the
        // datasource path runs.
        if (!SystemProperties.getInstance().getVirtualUserRunWithDatasources()) {
        	transaction_legacy(txn);
        } else {
            // Both results are stored before they are tested, so headers are stripped even when
            // the start line already changed.
            boolean proxify_startline = proxifyStartline(txn, _proxy_selector, _userstate);
        	boolean strip_proxy_headers = stripProxyHeaders(txn, _proxy_selector, _userstate);
            if (proxify_startline || strip_proxy_headers) {
                ++_changed;
            }
        }
	}

    /**
     * Holds the guessed host and URL, plus the URL data source that a new start-line source will
     * wrap.
     */
    private static class HostAndURL {
        String _host = null;
        String _url = null;
        DataSource _url_source;
    }
    
	/**
	 * Resolves the host from the URL source's HostPort field, then from the request-line URL, then
	 * from the Host header. It resolves the URL from the assembled URL source, falling back to the
	 * request's full URL. An OutOfDataError leaves that field null, which moves it on to the next
	 * fallback.
	 */
	private static HostAndURL guessHostAndURL(HttpTransaction txn, UserState userstate) {
        HostAndURL guess = new HostAndURL();
        
        RequestDataSource request_source = txn.getRequestDataSource();
        guess._url_source = request_source.getUrlSource();
        // The assembler is bound to the user state and the transaction, so parameterised parts of
        // the URL resolve against the datasets.
        DataSourceAssembler assembler = new DataSourceAssembler(userstate);
        assembler.setTransaction(txn);
        try {
        	guess._host = HttpUrlFieldParser.getValueAsString(guess._url_source, HttpUrlFieldParser.UrlField.HostPort, assembler);
        } catch (OutOfDataError oode) {
        	// silently ignore
        }
        try {
        	guess._url = DataSourceAssembler.getValueAsString(assembler, guess._url_source);
        } catch (OutOfDataError oode) {
        	// silently ignore
        }
        // Fallbacks in case the host or URL could not be resolved from the URL source.
        if (guess._host == null) {
        	guess._host = txn.getRequest().getRequestLine().getUrl().getHost();
        }
        if (guess._host == null) {
        	guess._host = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
        }
        if (guess._url == null) { 
        	guess._url = txn.getRequest().getFullURL(false);
        }
        return guess;
	}

    /**
     * Includes logic to avoid over-writing an existing DataSource unless it was created as part
     * of a recording/initial click.
     * @param txn
     * @param proxy_selector
     * @param userstate
     * @return true if a change was made (useful for reporting counts)
     */
    public static boolean proxifyStartline(HttpTransaction txn, iProxyAddressFactory proxy_selector, UserState userstate) {
    	// Secure transactions are never changed by this method.
    	if (txn.isSecure()) {
    		return false;
    	}
    	HostAndURL guess = guessHostAndURL(txn, userstate);
        boolean proxied;
		try {
    		// The request counts as proxied only when the selector returns a non-null address. Any
    		// exception is logged and treated as "no change".
    		proxied = proxy_selector.getProxyAddress(HostHeaderParser.getHost(guess._host), guess._url) != null;
    	} catch (Exception ex) {
    		Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for " + guess._url, ex);
    		return false;
    	}
    	// access the startline.
        HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade(txn);
        // Wraps the existing URL source with the desired proxified flag, authored by Proxifier, so
        // later runs can recognise it as automated.
        RequestLineUrlPathSource new_source = new RequestLineUrlPathSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier), guess._url_source, proxied);
        FieldFacade target = (FieldFacade) root_facade.getStartLine().getComponents().get("URI");
        DataSource old_target_ds = target.getCurrentSource(false);
        // If the URI has a current source, it is replaced only when that source is a
        // RequestLineUrlPathSource, was not first authored by a human, and has the other flag. For
        // example, a recorded source with isProxified() false is replaced once a proxy is found.
        // With no current source, the new one is always set.
        if (old_target_ds != null) {
        	if (!old_target_ds.getClass().equals(new_source.getClass())) {
        		// it's a different type of source, so do not modify.
        		return false;
        	}
        	else if (DataSourceAnalyzer.getInitialAuthor(old_target_ds) instanceof HumanDataSourceAuthor) {
        		// it was originally recorded/added by a human, so don't touch.
        		return false;
        	}
        	else {
        		if (((RequestLineUrlPathSource)old_target_ds).isProxified() == proxied) {
        			// already in the desired state.
        			return false;
        		}
        	}
        }
    	try {
    		target.setSource(new_source, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
    	} catch (DataSourceReplacementException dsre) {
    		// not expected
    		Debug.log.out("ProxifyTestcaseCommand (when adjusting the startline) - ", dsre);
    	}
        // Returns true even when setSource threw, because the exception is only logged.
        return true;
    }
    
    /**
     * Includes logic to avoid over-writing an existing DataSource unless it was created as part
     * of a recording/initial click.
     * @param txn
     * @param proxy_selector
     * @param userstate
     * @return true if a change was made (useful for reporting counts)
     */
    public static boolean stripProxyHeaders(HttpTransaction txn, iProxyAddressFactory proxy_selector, UserState userstate) {
    	boolean changed = false;
    	
    	// access the headers.
        HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade(txn);
        HeaderSetFacade headers_facade = root_facade.getHeaderSet();
        
    	// Same proxy test as proxifyStartline. There is no secure check here, so secure
    	// transactions also lose their proxy headers when no proxy applies.
    	HostAndURL guess = guessHostAndURL(txn, userstate);
    	boolean proxied;
    	try {
    		proxied = proxy_selector.getProxyAddress(HostHeaderParser.getHost(guess._host), guess._url) != null;
    	} catch (Exception ex) {
    		Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for " + guess._url, ex);
    		return false;
    	}
    	// When the request is proxied, nothing is touched and false is returned.
    	if (!proxied) {
	        for (HeaderID unwanted_headers : PROXY_HEADERS) {
	            for (NameValueFieldFacade proxy_header : headers_facade.getHeadersById(unwanted_headers)) {
	                if (proxy_header == null) {
	                    continue;
	                }
	                DataSource old_source = proxy_header.getCurrentSource(false);
	                // A header with no current source is always blanked. One with a source is
	                // blanked only if Proxifier last wrote it or the recording first created it.
	                if (old_source != null) {
		                // A header not set by us or by the recording is skipped, and the
		                // remaining headers are still checked.
		                if (!AutomatedDataSourceAuthor.Proxifier.equals(DataSourceAnalyzer.getAuthor(old_source)) && !AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(old_source)))
		            	{
		        			// it was set by neither the recording nor us, so leave it alone
		        			continue;
		            	}
	                }
			    	try {
		                // Blanking replaces the value with an empty byte array authored by
		                // Proxifier, which lets a later run overwrite it again. Only a successful
		                // set marks a change.
		                proxy_header.setSource(new ByteArrayDataSource<>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier), new byte[0]), false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
		                changed = true;
			    	} catch (DataSourceReplacementException dsre) {
			    		// not expected
			    		Debug.log.out("ProxifyTestcaseCommand - (when removing proxy headers) ", dsre);
			    	}
	            }
	        }
        }
        return changed;
    }
    
	/**
	 * Filter-based form of the same adjustment, for runs without datasources.
	 */
	public final void transaction_legacy(HttpTransaction txn) {
        if (txn.isSecure()) {
            return;
        }
        boolean changed = false;

        //
        // Get the filterlist, remove any filters we may have added previously.
        //
        HttpFilterList filters = txn.getFilters();
        // Iterates backwards so that removing index f does not shift entries that are still to be
        // visited.
        for (int f = filters.size()-1; f >= 0; --f) {
            HttpFilter filter = filters.getFilter(f);
            if (PROXIFY_TAG.equals(filter.getTag())) {
                filters.removeFilter(f);
                // Counts as a change even when the same filters are re-added below, so a repeated
                // run still increments _changed.
                changed = true;
            }
        }
        String host = null;
        HttpRequest request = txn.getRequest();
        HeaderSet headers = request.getHeaders();
        // Prefers a filter on the Host header's value, then a constant Host filter. The filter
        // found also decides below whether the Host header is deproxified.
        HttpFilter host_port_filter = filters.findHeaderValueFilter(headers.findHeaderByID(HeaderID.HOST));
        if (host_port_filter == null) {
            host_port_filter = filters.findHeaderValueConstantFilter(HeaderID.HOST);
        }
        if (host_port_filter != null) {
            // A resolution failure leaves host null, which falls through to the URL host and then
            // the raw Host header.
            try {
                // Resolve the filter with the filter map of the transaction.
                host = new String(host_port_filter.resolveFilter(request, _userstate, null, txn.getFilterMap(), null, null));
            }
            catch (Exception ex) {
                // Nothing to do here. 
            }
        }
        if (host == null) {
            host = request.getRequestLine().getUrl().getHost();
            if (host == null) {
                host = headers.getHeaderValueByID(HeaderID.HOST);
            }
        }
        String url = request.getFullURL(false);
        boolean proxied;
		try {
    		proxied = _proxy_selector.getProxyAddress(HostHeaderParser.getHost(host), request.getFullURL(false)) != null;
    	} catch (Exception ex) {
    		Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for " + url, ex);
    		return;
    	}
        // Acts only when the desired state differs from the request line's current state. For
        // example, proxied=true on a non-proxified line adds only the proxify filter.
        // proxied=false on a proxified line deproxifies the line and removes proxy headers that
        // are present.
        if (proxied ^ request.getRequestLine().isProxified()) {
            if (proxied) {
                filters.addFilter(_proxify_startline_filter);
            }
            else {
                filters.addFilter(_deproxify_startline_filter);
                // The Host header is deproxified only when no filter already supplies its value.
                if (host_port_filter == null) {
                    filters.addFilter(_deproxify_host_header);
                }
                for (RemoveHeaderFilter rhf : _remove_proxy_headers) {
                    // findHeaderByID returns an index of 0 or more when the header is present.
                    if (headers.findHeaderByID(rhf.getHeaderID()) >= 0) {
                        filters.addFilter(rhf);
                    }
                }
            }
            changed = true;
        }
        if (changed) {
            ++_changed;
        }
	}

    /**
     * Tags the filter so that the next legacy run's sweep removes it before deciding again.
     */
    private static HttpFilter initFilter(HttpFilter filter) {
        filter.setTag(PROXIFY_TAG);
        return filter;
    }

    private final iProxyAddressFactory _proxy_selector;
    private int _changed;
    /**
     * Shared by both paths; its parameter provider is set in the constructor.
     */
    private final UserState _userstate = new UserState();
    /**
     * These filter instances are shared, so the same object may be added to the filter lists of
     * many transactions.
     */
    private final HttpFilter _proxify_startline_filter = initFilter(new ProxifyStartLineFilter());
    private final HttpFilter _deproxify_startline_filter = initFilter(new DeProxyifyStartLineFilter(50));
    private final HttpFilter _deproxify_host_header = initFilter(new DeProxyifyHostHeaderFilter(50));
    private final RemoveHeaderFilter[] _remove_proxy_headers;
    /**
     * Header IDs blanked by the datasource path when a request is not proxied.
     */
    private static final HeaderID[] PROXY_HEADERS = new HeaderID[] { HeaderID.PROXY_CONNECTION, HeaderID.PROXY_AUTHORIZATION };
    private static final String PROXIFY_TAG = "Proxify";
}
